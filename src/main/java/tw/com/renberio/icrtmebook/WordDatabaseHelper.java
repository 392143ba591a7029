/*
 * Gives read-only access to a word list that ships as an asset SQLite file. prepareDatabase first
 * test-opens the copy in the app data folder. If that fails, it streams the asset over it.
 * openDatabase must then be called to set the database field; until then every query returns 0 or
 * null. The lookups match the lowercased word against LOWER(Entry) and read only the first row in
 * Entry order. On an exception they print it and return their default. Each construction refreshes
 * the static data folder and the instance that getInstance hands out.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtils;

public class WordDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set by every constructor call and ends with a slash, so copyDatabase, isDatabaseValid and
     * openDatabase can append the file name directly.
     */
    private static String dataDir;
    /**
     * Holds the most recently constructed helper; getInstance returns null before the first
     * construction.
     */
    private static WordDatabaseHelper instance;
    private static String databaseName = "RenberioWord.sqlite";
    private static String tableName = "Wordlist";
    private final Context context;
    /**
     * Read-only handle set only by openDatabase; it is separate from any connection
     * SQLiteOpenHelper manages itself.
     */
    private SQLiteDatabase database;

    public WordDatabaseHelper(Context context) {
        // Version 1 with no cursor factory; onCreate and onUpgrade are empty, so the schema and
        // data come only from the copied asset.
        super(context, databaseName, null, 1);
        this.context = context;

        ApplicationInfo ai = context.getApplicationInfo();
        dataDir = ai.dataDir + "/";

        instance = this;
    }

    private boolean isDatabaseValid() {
        String db_path = dataDir + databaseName;
        if (!FileUtils.fileExists(db_path))
            return false;

        SQLiteDatabase db = null;
        try {
            // A file that exists but cannot be opened counts as invalid, so prepareDatabase will
            // overwrite it with the asset.
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException ex) {

        }
        // The probe handle is closed at once; only whether the open succeeded matters.
        if (db != null)
            db.close();
        return (db != null);
    }

    /**
     * Returns false when the asset or the destination file cannot be opened; errors while reading
     * or writing propagate as IOException. The destination is overwritten, not appended.
     */
    private boolean copyDatabase() throws IOException {
        InputStream input;
        OutputStream os;
        try {
            input = context.getAssets().open(WordDatabaseHelper.databaseName);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        String dest_file = WordDatabaseHelper.dataDir + WordDatabaseHelper.databaseName;
        try {
            os = new FileOutputStream(dest_file);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            if (input != null) {
                input.close();
            }
            return false;
        } catch (SecurityException ex) {
            ex.printStackTrace();
            if (input != null) {
                input.close();
            }
            return false;
        }
        byte[] buffer = new byte[1024];
        int length;
        // Stops when read returns -1 at the end of the stream; a 2500-byte asset is written as
        // 1024, 1024 and 452 bytes.
        while ((length = input.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }

        //Close the streams
        os.flush();
        os.close();
        input.close();
        return true;
    }

    public static WordDatabaseHelper getInstance() {
        return instance;
    }

    public int countByCeec(int ceec) {
        if (database == null)
            return 0;

        // For ceec 3 this builds "SELECT COUNT(*) FROM Wordlist WHERE CEEC = 3".
        String str = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM %s WHERE CEEC = %d", tableName, ceec);
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(str, null);
            // COUNT(*) yields exactly one row, and moveToNext moves onto it; result stays 0 if the
            // query throws.
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public ScoreEntry lookupWord(String word) {
        if (database == null)
            return null;

        String[] where_args = {word.toLowerCase()};
        ScoreEntry entry = null;
        Cursor cursor = null;
        try {
            // When entries differ only in case, ORDER BY Entry picks the first in sort order, e.g.
            // "Bill" before "bill" under SQLite's default binary collation.
            cursor = database.rawQuery("SELECT Entry, Explain, SExplain, TestMode FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", where_args);
            if (cursor.moveToFirst()) {
                entry = new ScoreEntry();
                cursor.getString(0);
                cursor.getString(1);
                // word receives the third selected column, SExplain, and score the fourth,
                // TestMode, read as an int.
                entry.word = cursor.getString(2);
                entry.score = cursor.getInt(3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return entry;
    }

    public int countByGept(int gept) {
        if (database == null)
            return 0;

        // Same counting scheme as countByCeec, applied to the GEPT column.
        String str = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM %s WHERE GEPT = %d", tableName, gept);
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(str, null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public String[] getWordDetails(String word) {
        if (database == null)
            return null;
        String[] result = null;

        String[] where_args = {word.toLowerCase()};
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT Entry, KK, [Explain], IPA FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", where_args);
            if (cursor.moveToFirst()) {
                // Element 0 is the entry as stored; element 1 is a display text built from the
                // pronunciations and the explanation.
                result = new String[2];
                result[0] = cursor.getString(0);
                String kk = cursor.getString(1);
                String explain = cursor.getString(2);
                String ipa = cursor.getString(3);
                // Each non-empty part is prefixed with line breaks. For example, kk "a", empty ipa
                // and explain "X" give "\r\nKK [a]\r\n\r\nX"; if all parts are empty, the text
                // stays "".
                result[1] = "";
                if ((kk != null) && (kk.length() > 0))
                    result[1] += String.format("\r\nKK [%s]", kk);
                if ((ipa != null) && (ipa.length() > 0))
                    result[1] += String.format("\r\nIPA [%s]", ipa);
                if ((explain != null) && (explain.length() > 0))
                    result[1] += String.format("\r\n\r\n%s", explain);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public String getShortExplain(String word) {
        if (database == null)
            return null;

        String[] where_args = {word.toLowerCase()};
        Cursor cursor = null;
        String result = null;
        try {
            cursor = database.rawQuery("SELECT SExplain FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", where_args);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            } else { //Find it from Form table
                // The first cursor is closed before the variable is reassigned, because finally
                // only closes the last one.
                cursor.close();
                // Falls back to the Form table, which maps a derived form to its base word; for
                // example, "ran" leads to "run", whose SExplain is then fetched.
                cursor = database.rawQuery("SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative", where_args);
                if (cursor.moveToFirst()) {
                    String original = cursor.getString(1);
                    // Returns null; the finally block still closes the Form cursor.
                    if ((original == null) || (original.length() <= 0))
                        return result;

                    // The base word is passed as stored, without lowercasing, and compared against
                    // LOWER(Entry).
                    where_args[0] = original;
                    cursor.close();
                    cursor = database.rawQuery("SELECT SExplain FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", where_args);
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(0);
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Returns true if the existing file opens or the copy succeeds, and false if the copy could
     * not open the asset or the destination.
     */
    public boolean prepareDatabase() throws IOException {
        //Check if database need to be copied
        boolean need_copy = !isDatabaseValid();

        boolean db_exists = false;
        if (need_copy) {
            getReadableDatabase(); //We need to create an empty database
            try {
                db_exists = copyDatabase();
            } catch (IOException ex) {
                // Read or write failures during the copy surface here with a fixed message; the
                // original exception is not attached as the cause.
                throw new IOException("Error occurs when copying database to system folder");
            }
        } else
            db_exists = true;
        return db_exists;
    }

    @Override
    public synchronized void close() {
        // Closes the handle from openDatabase before the helper's own; the field is not reset to
        // null.
        if (database != null)
            database.close();
        super.close();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public WordLevels getWordLevels(String word) {
        if (database == null)
            return null;

        String[] where_args = {word.toLowerCase()};
        WordLevels levels = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT GEPT, CEEC, TOEIC FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", where_args);
            if (cursor.moveToFirst()) {
                levels = new WordLevels();
                levels.gept = cursor.getInt(0);
                levels.ceec = cursor.getInt(1);
                levels.toeic = cursor.getInt(2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return levels;
    }

    /**
     * Counts rows whose TOEIC level is nonzero; no number is formatted into the SQL, so no Locale
     * is passed.
     */
    public int countToeic() {
        if (database == null)
            return 0;

        String str = String.format("SELECT COUNT(*) FROM %s WHERE TOEIC <> 0", tableName);
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(str, null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public boolean isReady() {
        // Checks isOpen as well as null, because close leaves the field pointing at a closed
        // handle.
        if ((database != null) && database.isOpen())
            return true;
        return false;
    }

    public SQLiteDatabase openDatabase() {
        String db_path = dataDir + databaseName;
        // Returns null and leaves the field unchanged when the file is absent; a file that exists
        // but cannot be opened makes SQLiteDatabase.openDatabase throw SQLiteException.
        if (!FileUtils.fileExists(db_path))
            return null;

        database = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
