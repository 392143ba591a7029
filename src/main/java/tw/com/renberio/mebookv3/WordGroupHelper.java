/*
 * Opens a version 1 SQLite database with a wordgroups table where each row has a required group
 * name and optional text items.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WordGroupHelper extends SQLiteOpenHelper {
    public WordGroupHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE wordgroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupname TEXT NOT NULL, items TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version upgrade drops all saved word groups and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS wordgroups");
        onCreate(db);
    }
}
