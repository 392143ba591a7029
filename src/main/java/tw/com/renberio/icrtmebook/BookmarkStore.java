/*
 * Stores one bookmark text per book and leaf in a SQLite table named "bookmarks", using the
 * columns bookid, leafindex, bookmarks and _id. A caller builds the store, calls openDatabase,
 * then reads with findBookmark and writes with updateBookmark. updateBookmark looks up the row id
 * first and either inserts a new row or rewrites that row. Each query method returns a sentinel
 * (-1, null or false) instead of throwing when the database is not open or the book id is missing.
 */
package tw.com.renberio.icrtmebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class BookmarkStore {
    private BookmarkDbHelper dbHelper = null;
    private SQLiteDatabase database = null;

    public BookmarkStore(Context context, String pathname) {
        dbHelper = new BookmarkDbHelper(context, pathname);
    }

    /**
     * Reopens only when there is no handle or the old one was closed, so repeated calls reuse one
     * writable connection.
     */
    public void openDatabase() {
        if (null == database || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * After this both references are null, so later queries see no database and return their
     * sentinels.
     */
    public void close() {
        SQLiteOpenHelper helper = dbHelper;
        if (null != helper) {
            helper.close();
            dbHelper = null;
            database = null;
        }
    }

    /**
     * Returns -1 when the database is closed, the book id is null or empty, no row matches, or the
     * query throws; only the first matching row is read.
     */
    public long findBookmarkId(String bookId, int leafIndex) {
        long bookmarkid = -1;
        if (null == database || !database.isOpen() || null == bookId || 0 == bookId.length()) {
            return bookmarkid;
        }

        String[] whereArgs = {bookId};
        // The book id is a bound argument, while the int leaf index goes straight into the SQL
        // text; book "B1" at leaf 3 gives "... WHERE bookid = ? AND leafindex = 3".
        String sql = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                "_id", "bookmarks", "bookid",
                "leafindex", leafIndex);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, whereArgs);
            if (cursor.moveToFirst()) {
                bookmarkid = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookmarkid;
    }

    /**
     * Same lookup as findBookmarkId but reads the stored text; null covers a closed database, a
     * missing id, no row and a query error alike.
     */
    public String findBookmark(String bookId, int leafIndex) {
        String result = null;

        if (null == database || !database.isOpen() || null == bookId || 0 == bookId.length()) {
            return null;
        }

        String[] whereArgs = {bookId};
        String sql = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                "bookmarks", "bookmarks", "bookid",
                "leafindex", leafIndex);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, whereArgs);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Unlike the other methods, an empty book id passes this check; only a null id or null pages
     * are rejected.
     */
    public long insertBookmark(String bookId, int leafIndex, String pages) {
        if (null == database || !database.isOpen() || null == bookId || null == pages) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("bookid", bookId);
        values.put("leafindex", leafIndex);
        values.put("bookmarks", pages);

        return database.insert("bookmarks", null, values);
    }

    public boolean updateBookmark(String bookId, int leafIndex, String pages) {
        boolean result = false;

        if (null == database || !database.isOpen() || null == bookId || 0 == bookId.length()) {
            return false;
        }

        // A failed lookup also returns -1, so it leads to an insert just as a missing row does.
        long bookmarkid = findBookmarkId(bookId, leafIndex);
        // 若找不到則直接插入，若找到才更新
        if (bookmarkid < 0) {
            long data = insertBookmark(bookId, leafIndex, pages);
            result = data > 0;
        } else {
            // 準備 where 語句
            String whereClause = "_id=" + bookmarkid;
            ContentValues values = new ContentValues();
            values.put("bookmarks", pages);
            // Updates by primary key, so at most the row found above changes.
            int number = database.update("bookmarks", values, whereClause, null);
            result = (number > 0);
        }

        return result;
    }

}
