/*
 * Creates a words table with an auto-increment id and a required word text, in a database whose
 * file name the caller passes in. Any version change drops and recreates the table, losing every
 * stored word.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WordTableHelper extends SQLiteOpenHelper
 {
    /**
     * Raising this triggers onUpgrade, which discards all stored words.
     */
    private static final int version=1;

    public WordTableHelper(Context context, String databaseName) {
        super(context,databaseName,null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        final String strTableWords="CREATE TABLE words (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "word TEXT NOT NULL ) ";
        db.execSQL(strTableWords);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first lets onCreate rebuild the table without a conflict.
        String drop="DROP TABLE IF EXISTS words";
        db.execSQL(drop);
        onCreate(db);
    }
}
