/*
 * Defines the schema of the wordbank.sqlite database at version 2: a words table with a unique,
 * case-insensitive word column and an index on it. SQLiteOpenHelper calls onCreate for a new file
 * and onUpgrade when the stored version is older. The upgrade adds the three integer columns that
 * a version-1 table lacks.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class WordBankDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases.
     */
    final private static int version=2;
    private static String databaseName="wordbank.sqlite";

    public WordBankDbHelper(Context context) {
        super(context, databaseName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        // UNIQUE with NOCASE collation means Apple and apple cannot both be stored.
        sql = String.format(Locale.getDefault(), "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s TEXT UNIQUE NOT NULL COLLATE NOCASE, " +
                        "%s INTEGER NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT, %s INTEGER, %s INTEGER, %s INTEGER )",
                "words", "_id",
                "word", "familiarity",
                "updatetime", "updatedetailtime",
                "dectime", "gept", "ceec", "toeic");
        db.execSQL(sql);
        sql=String.format(Locale.getDefault(), "CREATE INDEX %s ON %s(%s)", "word_index", "words", "word");
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        // Only the step up from version 1 is handled; any other old version passes through
        // unchanged.
        if ((1 == oldVersion) && (newVersion > oldVersion)) {
            try {
                sql = String.format(Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "words", "gept");
                db.execSQL(sql);
                sql = String.format(Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "words", "ceec");
                db.execSQL(sql);
                sql = String.format(Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "words", "toeic");
                db.execSQL(sql);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }
    }

}
