/*
 * Opens the SQLite file that holds app messages and creates its single messages table. Each row
 * stores the message text, a new-message flag and a date string.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper {
    private static String databaseName = "appmsg.sqlite";
    /**
     * onUpgrade runs only when this number is raised above the version stored in the file.
     */
    private static final int DATABASE_VERSION = 1;

    public MessageDbHelper(Context context) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps row ids from being reused after deletes.
        String ct = "CREATE TABLE messages " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "message TEXT NOT NULL, " +
                "newflag INTEGER NOT NULL, " +
                "date TEXT NOT NULL )";
        db.execSQL(ct);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored message, because the table is dropped and then created
        // empty.
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }
}
