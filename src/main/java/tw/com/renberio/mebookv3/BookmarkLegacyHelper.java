/*
 * Opens a version 1 SQLite file holding a bookmarks table with at most one text row per book id.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkLegacyHelper extends SQLiteOpenHelper {
    public BookmarkLegacyHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid TEXT UNIQUE NOT NULL, bookmarks TEXT ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades discard all stored bookmarks, since the table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
        onCreate(db);
    }
}
