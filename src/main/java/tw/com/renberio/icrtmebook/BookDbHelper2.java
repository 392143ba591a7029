/*
 * Opens a named SQLite database at schema version 1 holding a single books table whose bid column
 * must be present and unique.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDbHelper2 extends  SQLiteOpenHelper {

    public BookDbHelper2(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, bid TEXT UNIQUE NOT NULL, bookname TEXT NOT NULL, reserve1 TEXT, reserve2 INTEGER, reserve3 TEXT ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops all stored rows: the table is deleted and then rebuilt empty by
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + "books");
        onCreate(db);
    }
}
