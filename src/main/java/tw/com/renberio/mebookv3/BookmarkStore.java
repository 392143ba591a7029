/*
 * Reads and writes per-book, per-leaf bookmark text in a SQLite table reached through a
 * BookmarkHelper. Callers construct the store, call open to get a writable database, then use
 * setBookmark, getBookmark or the lower-level find and add methods, and finally close. Until open
 * has run, and after close, every query method returns its failure value (-1, null or false)
 * instead of touching the database. The constructor also records itself as the shared instance
 * returned by getInstance.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class BookmarkStore {
    private BookmarkHelper bookmarkHelper = null;
    private SQLiteDatabase database = null;
    /**
     * Last constructed store; stays null until the first constructor call, and a later
     * construction replaces it.
     */
    private static BookmarkStore instance;

    public BookmarkStore(Context context, String name) {
        super();
        bookmarkHelper = new BookmarkHelper(context, name);
        instance = this;
    }

    static public BookmarkStore getInstance() {
        return instance;
    }

    public long addBookmark(String bookid, int leafIndex, String bookmarks) {
        long ret = -1;
        // A null bookmarks string is refused here, so setBookmark cannot create a row without
        // text; a failed insert also yields -1.
        if (this.database != null && this.database.isOpen() && bookid != null && bookmarks != null) {
            ContentValues values = new ContentValues();
            values.put("bookid", bookid);
            values.put("leafindex", leafIndex);
            values.put("bookmarks", bookmarks);
            ret = this.database.insert("bookmarks", null, values);
        }
        return ret;//_id
    }

    public String getBookmark(String bookid, int leafIndex) {
        String ret = null;
        if (this.database != null && this.database.isOpen() && bookid != null && bookid.length() != 0) {
            String[] bookids = new String[]{bookid};
            // bookid is bound as a parameter while leafIndex, an int, is formatted straight into
            // the SQL; for example leafIndex 3 gives "... AND leafindex = 3".
            String sql = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? AND %s = %d", "bookmarks", "bookmarks", "bookid", "leafindex", leafIndex);
            Cursor cursor = null;
            try {
                cursor = this.database.rawQuery(sql, bookids);
                // If several rows match, only the first is read; no match leaves null.
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    public void close() {
        if (bookmarkHelper != null) {
            bookmarkHelper.close();
            bookmarkHelper = null;
            database = null;
        }
    }

    public long findBookmarkId(String bookid, int leafIndex) {
        long id = -1;
        if (this.database != null && this.database.isOpen() && bookid != null && bookid.length() != 0) {
            String[] bookids = new String[]{bookid};
            String sql = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? AND %s = %d", "_id", "bookmarks", "bookid", "leafindex", leafIndex);
            Cursor cursor = null;
            try {
                cursor = this.database.rawQuery(sql, bookids);
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    public void open() {
        // Reopens only when there is no handle or it was closed, so repeated calls reuse the same
        // database.
        if (this.database == null || this.database.isOpen() == false) {
            this.database = bookmarkHelper.getWritableDatabase();
        }
    }

    public boolean setBookmark(String bookid, int leafIndex, String bookmarks) {
        boolean ret = false;
        if (this.database != null && this.database.isOpen() && bookid != null && bookid.length() != 0) {
            // Upsert: a missing row (-1) leads to an insert, otherwise the existing row is updated
            // by its _id.
            long id = findBookmarkId(bookid, leafIndex);
            if (id < 0) {
                return addBookmark(bookid, leafIndex, bookmarks) > 0;
            } else {
                String whereClause = "_id=" + id;
                ContentValues values = new ContentValues();
                values.put("bookmarks", bookmarks);
                ret = (this.database.update("bookmarks", values, whereClause, null) > 0);
            }
        }
        return ret;
    }
}
