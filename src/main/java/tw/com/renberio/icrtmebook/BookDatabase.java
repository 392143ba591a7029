/*
 * Wraps the SQLite books table in an object whose most recently constructed instance is reachable
 * through getInstance. A caller constructs it with a context and a file name, calls openDatabase,
 * then reads and writes. Each query or update first checks that the database is open; if it is
 * not, the method returns -1, false or an empty list. Reads run a 13-column SELECT whose column
 * order must match the index-based copy into EBook fields. getAllBooks and getRecentBooks pass
 * rows through queryBooks, which folds isType9 rows into one entry per eight-character bid prefix.
 */
package tw.com.renberio.icrtmebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class BookDatabase {

    /**
     * Set by each constructor call, so getInstance returns the newest object, or null before the
     * first one exists.
     */
    private static BookDatabase instance = null;

    private BookDbHelper dbHelper = null;
    /**
     * Null until openDatabase runs, and null again after close.
     */
    private SQLiteDatabase database = null;

    /**
     * Skips rows with a null bid. With mergeSubscription set, the first isType9 row for each group
     * of rows sharing their first eight bid characters is kept and renamed to that prefix. Later
     * rows in the group only feed its version. Entries keep the row order of the SQL.
     */
    private ArrayList<EBook> queryBooks(String sql, boolean mergeSubscription) {
        ArrayList<EBook> list = new ArrayList<EBook>();

        if (null != database && true == database.isOpen()) {
            Cursor cursor = null;
            HashMap<String, EBook> map = new HashMap<String, EBook>();
            try {
                cursor = database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    boolean move = true;
                    // move makes the first pass use the row that moveToFirst landed on. Later
                    // passes, including those after continue, advance with moveToNext until it
                    // returns false.
                    while (true == move || true == cursor.moveToNext()) {
                        move = false;
                        EBook ebook = new EBook();
                        // Columns map by position onto fields whose names differ: iconname fills
                        // bookAuthor, purchasetime fills bookImage, contentready fills isFree,
                        // readingtime fills bookCategory, reserve2 fills bookFlags and reserve1
                        // fills bookVersion.
                        ebook.bid = cursor.getString(0);
                        ebook.sku = cursor.getString(1);
                        ebook.deliveryId = cursor.getString(2);
                        ebook.bookName = cursor.getString(3);
                        ebook.bookAuthor = cursor.getString(4);
                        ebook.eBookType = cursor.getInt(5);
                        ebook.vocNumber = cursor.getInt(6);
                        ebook.trialDays = cursor.getInt(7);
                        ebook.bookImage = cursor.getString(8);
                        ebook.isFree = (cursor.getInt(9) > 0) ? true : false;
                        ebook.bookCategory = cursor.getString(10);
                        ebook.bookFlags = cursor.getInt(11);
                        ebook.bookVersion = cursor.getString(12);
                        if (null == ebook.bid) {
                            continue;
                        }
                        if (true == mergeSubscription && true == EBook.isType9(ebook.eBookType)){
                            // compare first 8 chars only
                            String key = ebook.bid.substring(0, 8);
                            EBook nebook = map.get(key);
                            if (null != nebook) {
                                // compare versions
                                if (ebook.isFree &&
                                    null != nebook.bookVersion && null != ebook.bookVersion &&
                                    ebook.bookVersion.compareTo(nebook.bookVersion) < 0) {
                                    nebook.bookVersion = ebook.bookVersion;
                                }
                                continue;
                            }
                            map.put(key, ebook);
                            // change to the subscription name
                            ebook.bid = key;
                            ebook.sku = ebook.bid;
                            ebook.deliveryId = ebook.bid;
                            // The field backed by iconname becomes the key plus ".png".
                            ebook.bookAuthor = (key + ".png");
                            if (null != ebook.bookName) {
                                // Drops the last comma-separated part and joins the rest without
                                // separators, so "A,B,C" becomes "AB". A name with no comma is
                                // kept whole.
                                String[] temp = ebook.bookName.split(",");
                                if (temp.length >= 2) {
                                    // remove the last one
                                    ebook.bookName = "";
                                    for (int i = 0; i < temp.length - 1; i++) {
                                        ebook.bookName += temp[i];
                                    }
                                }
                            }
                        }
                        list.add(ebook);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Creating the helper does not open the file; openDatabase does.
     */
    public BookDatabase(Context context, String name) {
        super();
        dbHelper = new BookDbHelper(context, name);
        instance = this;
    }

    public static BookDatabase getInstance() {
        return instance;
    }

    /**
     * Returns the new row id, or -1 if the database is closed, ebook is null or SQLite rejects the
     * row. A duplicate bid under the UNIQUE constraint or a null in a NOT NULL column is rejected
     * this way.
     */
    public long insertBook(EBook ebook) {
        long ret = -1;

        if (null == database || false == database.isOpen()) {
            return ret;
        }

        if (null == ebook) {
            return ret;
        }

        ContentValues values = new ContentValues();
        values.put("bid", ebook.bid);
        values.put("sku", ebook.sku);
        values.put("deliveryid", ebook.deliveryId);
        values.put("bookname", ebook.bookName);
        values.put("iconname", ebook.bookAuthor);
        values.put("typeno", ebook.eBookType);
        values.put("vocno", ebook.vocNumber);
        values.put("istrial", ebook.trialDays);
        values.put("purchasetime", ebook.bookImage);
        // ContentValues stores the boolean as 1 or 0, which matches the getInt(9) > 0 read.
        values.put("contentready", ebook.isFree);
        values.put("readingtime", ebook.bookCategory);
        values.put("reserve2", ebook.bookFlags);
        values.put("reserve1", ebook.bookVersion);
        ret = database.insert("books", null, values);

        return ret;
    }

    /**
     * Returns isType9 rows whose bid starts with what, ordered by bid and without the subscription
     * merge. '%' and '_' inside what still act as LIKE wildcards, and SQLite's LIKE ignores ASCII
     * case by default.
     */
    public ArrayList<EBook> searchBooks(String what) {
        ArrayList<EBook> list = new ArrayList<EBook>();

        if(null == what)
            return list;

        if (null != database && true == database.isOpen()) {
            Cursor cursor = null;
            String sql = String.format(
                    "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s LIKE ? ORDER BY %s",
                    "bid", "sku", "deliveryid", "bookname", "iconname", "typeno", "vocno",
                    "istrial", "purchasetime", "contentready", "readingtime", "reserve2", "reserve1",
                    "books",
                    "bid", "bid");
            String[] params = new String[]{
                    what + "%"
            };
            try {
                cursor = database.rawQuery(sql, params);
                if(cursor.moveToFirst()) {
                    boolean move = true;
                    while(true == move || true == cursor.moveToNext()) {
                        move = false;
                        EBook ebook = new EBook();
                        ebook.bid = cursor.getString(0);
                        ebook.sku = cursor.getString(1);
                        ebook.deliveryId = cursor.getString(2);
                        ebook.bookName = cursor.getString(3);
                        ebook.bookAuthor = cursor.getString(4);
                        ebook.eBookType = cursor.getInt(5);
                        ebook.vocNumber = cursor.getInt(6);
                        ebook.trialDays = cursor.getInt(7);
                        ebook.bookImage = cursor.getString(8);
                        ebook.isFree = (cursor.getInt(9) > 0)? true : false;
                        ebook.bookCategory = cursor.getString(10);
                        ebook.bookFlags = cursor.getInt(11);
                        ebook.bookVersion = cursor.getString(12);
                        if(null != ebook.bid && true == EBook.isType9(ebook.eBookType)) {
                            list.add(ebook);
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * dbHelper is nulled here, so openDatabase on this object afterwards would dereference null. A
     * new BookDatabase is needed to reopen the file.
     */
    public void close() {
        if(null != dbHelper) {
            dbHelper.close();
            dbHelper = null;
            database = null;
        }
    }

    /**
     * Resolves the bid to its _id first and updates by that id. Returns true only if a row
     * changed, and false for a closed database, an empty key or an unknown bid. The readingtime
     * column is read back into bookCategory, and getRecentBooks sorts on it.
     */
    public boolean updateReadingTime(String key, String time) {
        boolean ret = false;

        if(null == database || false == database.isOpen()) {
            return ret;
        }
        if(null == key || 0 == key.length()) {
            return ret;
        }

        long _id = getIdByBid(key);
        if(_id < 0) {
            return ret;
        }

        String whereClause = "_id=" + _id;
        ContentValues values = new ContentValues();
        values.put("readingtime", time);
        int i = database.update("books", values, whereClause, null);
        if(i > 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * Stores ready as 1 or 0 in contentready, which queries read back as isFree. The lookup and
     * result rules are the same as in updateReadingTime.
     */
    public boolean updateContentReady(String key, boolean ready) {
        boolean ret = false;

        if(null == database || false == database.isOpen()) {
            return ret;
        }
        if(null == key || 0 == key.length()) {
            return ret;
        }

        long _id = getIdByBid(key);
        if(_id < 0) {
            return ret;
        }

        String whereClause = "_id=" + _id;
        ContentValues values = new ContentValues();
        values.put("contentready", ready? 1: 0);
        int i = database.update("books", values, whereClause, null);
        if(i > 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * Returns the _id of the row with this bid. Returns -1 when the database is closed, bid is
     * empty, no row matches or the query throws. bid is UNIQUE, so at most one row can match.
     */
    public long getIdByBid(String bid) {
        long ret = -1;

        if (null == database || false == database.isOpen()) {
            return ret;
        }

        if (null == bid || 0 == bid.length()) {
            return ret;
        }

        Cursor cursor = null;
        String sql = String.format("SELECT %s FROM %s WHERE %s = ?",
                "_id",
                "books",
                "bid");
        String[] params = new String[]{
                bid
        };

        try {
            cursor = database.rawQuery(sql, params);
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Newest first by the purchasetime column, which holds the bookImage field and is sorted as
     * text.
     */
    public ArrayList<EBook> getAllBooks() {
        String sql = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s DESC",
                "bid", "sku", "deliveryid", "bookname", "iconname", "typeno", "vocno",
                "istrial", "purchasetime", "contentready", "readingtime", "reserve2", "reserve1",
                "books", "purchasetime");

        return queryBooks(sql, true);
    }

    public boolean updateReserve1(String key, String reserve1) {
        boolean ret = false;

        if(null == database || false == database.isOpen()) {
            return ret;
        }
        if(null == key || 0 == key.length()) {
            return ret;
        }

        long _id = getIdByBid(key);
        if(_id < 0) {
            return ret;
        }

        String whereClause = "_id=" + _id;
        ContentValues values = new ContentValues();
        values.put("reserve1", reserve1);
        int i = database.update("books", values, whereClause, null);
        if(i > 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * Sorts by readingtime, which updateReadingTime writes, then by purchasetime, both descending.
     */
    public ArrayList<EBook> getRecentBooks() {
        String sql = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s DESC, %s DESC",
                "bid", "sku", "deliveryid", "bookname", "iconname", "typeno", "vocno",
                "istrial", "purchasetime", "contentready", "readingtime", "reserve2", "reserve1",
                "books", "readingtime", "purchasetime");

        return queryBooks(sql, true);
    }

    /**
     * True when a row with this bid exists. The selected columns are never read; only whether
     * moveToFirst finds a row matters.
     */
    public boolean hasBook(String bid) {
        boolean ret = false;

        if (null == database || false == database.isOpen()) {
            return ret;
        }

        if (null == bid || 0 == bid.length()) {
            return ret;
        }

        Cursor cursor = null;
        String sql = String.format("SELECT %s, %s FROM %s WHERE %s = ?",
                "_id",
                "bid",
                "books",
                "bid");
        String[] params = new String[]{
                bid
        };

        try {
            cursor = database.rawQuery(sql, params);
            ret = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Opens only when no open handle is held, so repeated calls reuse one connection. The first
     * getWritableDatabase on a new file runs BookDbHelper.onCreate to build the table.
     */
    public void openDatabase() {
        if(null == database || false == database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Deletes by bid and returns true if any row was removed. Unlike the update methods, it needs
     * no _id lookup.
     */
    public boolean deleteBook(String bid) {
        boolean ret = false;

        if (null == database || false == database.isOpen()) {
            return ret;
        }

        if (null == bid || 0 == bid.length()) {
            return ret;
        }

        String[] values = new String[] { bid };
        String where = String.format("%s = ?", "bid");
        int i = database.delete("books", where, values);
        if(i > 0) {
            ret = true;
        }

        return ret;
    }

}
