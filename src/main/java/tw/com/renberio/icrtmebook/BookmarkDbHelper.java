/*
 * Opens a per-book SQLite database that holds one bookmarks table, creating the table on first
 * open and rebuilding it empty when the version rises.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDbHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;

    public BookmarkDbHelper(Context context, String bookId) {
        // The book id is used as the database name, so each book gets its own database file.
        super(context, bookId, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableSql = "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid TEXT NOT NULL, leafindex INTEGER NOT NULL, bookmarks TEXT ) ";
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every stored bookmark; onCreate then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
        onCreate(db);
    }

}
