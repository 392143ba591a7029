/*
 * Wraps a writable SQLite database whose books table maps a bid to a book name, and supports
 * looking up a name or row id by bid and saving a name. The constructor only builds the helper and
 * stores this object as the shared instance that getInstance returns. open must run before any
 * query, because every read or write first checks that the database is set and open, and otherwise
 * returns null, -1 or false. close drops both the helper and the database, and a later open
 * rebuilds them from the stored context and name.
 */
package tw.com.renberio.icrtmebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookDatabase2 {

    public BookDatabase2(Context context, String name) {
        helper = new BookDbHelper2(context, name);
        this.context = context;
        this.name = name;
        // Each new construction replaces the shared instance, so getInstance returns the most
        // recently built object, or null before any is built.
        instance = this;
    }

    public static BookDatabase2 getInstance() {
        return instance;
    }

    public String getBookName(String bid) {
        String name = null;
        if (database != null && database.isOpen()) {
            if (bid != null && bid.length() != 0) {
                String[] selectionArgs = new String[1];
                selectionArgs[0] = bid;
                String sql = String.format("SELECT %s FROM %s WHERE %s = ?", "bookname", "books", "bid");
                Cursor cursor = null;
                try {
                    // The bid is bound as a parameter; if no row matches, name stays null, and if
                    // several match, only the first row is read.
                    cursor = database.rawQuery(sql, selectionArgs);
                    if (cursor.moveToFirst())
                        name = cursor.getString(0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        return name;
    }

    public void close() {
        if (helper != null) {
            helper.close();
            helper = null;
            database = null;
        }
    }

    public boolean saveBookName(String bid, String bookname) {
        boolean success = false;
        if(database != null && database.isOpen()) {
            // A negative id means no row has this bid, so a new row is inserted; a failed insert
            // returns -1, which the > 0 test turns into false.
            long id = getBookId(bid);
            if(id < 0)
                success = insertBook(bid, bookname) > 0;
            else {
                String query = "_id=" + id;
                ContentValues values = new ContentValues();
                values.put("bookname", bookname);
                // The update targets the numeric _id and counts as success only if at least one
                // row changed.
                success = database.update("books", values, query, null) > 0;
            }
        }
        return success;
    }

    public long getBookId(String bid) {
        long id = -1;
        if (database != null && database.isOpen()) {
            if (bid != null && bid.length() != 0) {
                String[] selectionArgs = new String[1];
                selectionArgs[0] = bid;
                String sql = String.format("SELECT %s FROM %s WHERE %s = ?", "_id", "books", "bid");
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(sql, selectionArgs);
                    if (cursor.moveToFirst())
                        id = cursor.getInt(0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        return id;
    }

    public void open() {
        if (helper == null)
            helper = new BookDbHelper2(context, name);
        if (database == null || !database.isOpen())
            database = helper.getWritableDatabase();
    }

    private long insertBook(String bid, String bookname) {
        // A null bid or book name is refused with -1 before any insert is attempted.
        if((database == null) || !database.isOpen() || bid == null || bookname == null)
            return -1;
        ContentValues values = new ContentValues();
        values.put("bid", bid);
        values.put("bookname", bookname);
        return database.insert("books", null, values);
    }

    private BookDbHelper2 helper = null;
    private Context context = null;
    private String name = null;
    private SQLiteDatabase database = null;

    private static BookDatabase2 instance = null;
}
