/*
 * Keeps a familiarity level for each word (0 to 7, where 7 counts as mastered) in a SQLite words
 * table, along with the date and full timestamp of the last raise and the date of the last drop.
 * Each construction becomes the shared instance returned by getInstance, and open() must run
 * before any query, because every method returns its empty result (null, 0, false or -1) while the
 * connection is missing or closed. The familiarity writers look the word up with getWord, then
 * insert or update its row. After a change they report the step to StudyProgressDb and bump a
 * change counter kept in SharedPreferences, which hasEnoughChanges compares against 20.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.renberio.icrtmebook.WordDatabaseHelper;
import tw.com.renberio.icrtmebook.WordLevels;

/**
 * Class to manage Words and Word familiarity data
 */

public class WordDatabase {

    //最近一次创建的实例
    private static WordDatabase instance;
    /**
     * Supplies the connection in open(); set to null by close3.
     */
    private WordBankDbHelper dbHelper = null;
    /**
     * Null until open() runs and again after close3; every query method checks this first.
     */
    private SQLiteDatabase database = null;
    /**
     * Used only to reach the SharedPreferences that hold the change counter.
     */
    private Context context;            //存储当前类里面的context变量

    /**
     * Does not open the database, so the caller must still call open(); constructing a second
     * object replaces the one getInstance returns.
     */
    public WordDatabase(Context c) {
        dbHelper = new WordBankDbHelper(c);
        instance = this;
        context = c;
    }

    //插入生词数据，内部函数
    private long insertWord(DataRecord word) {
        if (database == null) return -1;
        if (word == null) return -1;

        // Maps the record onto columns: type is familiarity, value is the yyyyMMdd date, extra is
        // the full timestamp and note is the date of the last decrease.
        ContentValues values = new ContentValues();
        values.put("word", word.name);
        values.put("familiarity", word.type);
        values.put("updatetime", word.value);
        values.put("updatedetailtime", word.extra);
        values.put("dectime", word.note);

        //添加单词的等级信息
        WordDatabaseHelper wordDb = WordDatabaseHelper.getInstance();
        // Exam levels are added only when the level helper exists, reports ready and knows the
        // word; otherwise the three level columns are left out of the insert.
        if (wordDb != null && wordDb.isReady()) {
            WordLevels wl = wordDb.getWordLevels(word.name);
            if (wl != null) {
                values.put("gept", wl.gept);
                values.put("ceec", wl.ceec);
                values.put("toeic", wl.toeic);
            }
        }

        // Gives the new row id, or -1 when the insert fails; callers test id > 0.
        return database.insert("words", null, values);
    }

    //返回当前日期部分的string
    private String todayDate() {
        String result = "";
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero based, hence the +1 above, so January 5 formats its month and day
        // as 0105.
        result = String.format(Locale.getDefault(), "%4d%02d%02d", year, month, day);
        return result;
    }

    //返回当前时间的string
    private String currentTimestamp() {
        String result = "";
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // Gives 14 characters, yyyyMMddHHmmss; callers take substring(0, 8) to get the same date
        // part that todayDate builds.
        result = String.format(Locale.getDefault(), "%4d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
        return result;
    }

    /**
     * 
     *    Access singleton
     * 
     */
    public static WordDatabase getInstance() {
        // Returns the most recently constructed object, or null if none exists; it is not
        // necessarily open.
        return instance;
    }

    /**
     * 
     * @param type  CEEC level
     * @return Number of mastered words for the provided type
     */
    public int countMasteredByCeec(int type) {
        if (database == null || !database.isOpen()) {
            return 0;
        }

        // Familiarity 7 counts as mastered; the level is formatted into the SQL as an integer.
        String sql = String.format(Locale.getDefault(),
                "SELECT COUNT(*) FROM %s WHERE %s = %d AND %s = %d ",
                "words",
                "familiarity",
                7,
                "ceec",
                type
        );

        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, null);
            // COUNT(*) without GROUP BY returns one row, so this is only a guard; the finally
            // block still closes the cursor on this return.
            if (!cursor.moveToNext()) {
                return 0;
            }

            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    /**
     * 
     * @param word Word to update with decreased familiarity
     * @param checkUpdateDate Avoids multiple decreases in single day if set to true
     * @return Current familiarity that was set after decrease, -1 if failed to decrease familiarity
     */
    public int decreaseFamiliarity(String word, boolean checkUpdateDate) {
        if (database == null || !database.isOpen()) return -1;
        if (word == null || word.length() == 0) return -1;

        //先查询單詞碼
        DataRecord walkword = getWord(word);
        if (walkword == null) return -1;

        // Level 0 cannot drop further, so this method never takes familiarity below 0; an unknown
        // word also fails.
        if (walkword.type <= 0) return -1;

        String decdate = todayDate();

        // The same-day guard reads dectime (note), the date of the last decrease, not the date of
        // the last raise; an empty or non-8-character value skips the guard, and so does a parse
        // error caught below.
        if (checkUpdateDate && walkword.note != null && 8 == walkword.note.length()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            try {
                Date lastDate = sdf.parse(walkword.note);
                Date newDate = sdf.parse(decdate);

                long diff = newDate.getTime() - lastDate.getTime();
                // Divides milliseconds by one day: equal dates give 0 and are refused, while the
                // next calendar date gives 1.
                long days = diff / (1000 * 60 * 60 * 24);

                if (days < 1)
                    return -1;              //還在同一日，不能执行降級
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        // The row is addressed by the _id found above rather than by the word text.
        String whereClause = "_id=" + walkword.id;
        ContentValues values = new ContentValues();

        int currlevel = walkword.type;
        currlevel--;
        values.put("familiarity", currlevel);           //变成降低以後的數值
        // Stores today as dectime, so a later call with checkUpdateDate on the same date is
        // refused.
        values.put("dectime", decdate);

        int updatedRows = database.update("words", values, whereClause, null);

        // When no row changed, the unchanged level is reported instead of the decremented one.
        if (updatedRows <= 0)
            currlevel = walkword.type;

        if (updatedRows > 0) {
            //进度数据库记录
            StudyProgressDb progressDb = StudyProgressDb.getInstance();
            if (progressDb != null && progressDb.isOpen()) {
                // A drop is logged as a step of -1 under today's date; progress and the change
                // count are touched only after a real update.
                progressDb.recordProgress(decdate, -1);
            }

            incrementChangeCount();
        }

        return currlevel;
    }

    /**
     * 
     * @param updateTime Updated time string needs to be greater than this to be returned
     * @return ArrayList of word items for the specified criteria
     */
    public ArrayList<String> getWordsUpdatedAfter(String updateTime) {
        // Returns null when closed but an empty list when nothing matches, so callers must handle
        // both.
        if (database == null || !database.isOpen()) return null;

        String[] wordArgs = {updateTime};
        // The bound argument is compared with updatedetailtime; values written by currentTimestamp
        // are fixed-width 14-digit strings, so for them string order matches time order.
        String query = String.format("SELECT %s FROM %s WHERE %s > ?", "word", "words", "updatedetailtime");

        ArrayList<String> wordlist = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, wordArgs);
            if (cursor.moveToFirst()) {
                do {
                    wordlist.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return wordlist;
    }

    /**
     * 
     * Clean out the entire word database
     * 
     */
    public boolean deleteAllWords() {
        if (database == null || !database.isOpen()) return false;

        //直接清空所有单词
        int deletedRows = database.delete("words", null, null);
        // A delete with a null where clause removes every row and returns the count, so an already
        // empty table also yields false; the change counter is not touched.
        if (deletedRows > 0)
            return true;

        return false;
    }

    /**
     * 
     * @param wordId Identifier of word to change
     * @param gept   GEPT level
     * @param ceec   CEEC level
     * @param toeic  TOEIC level
     * @return True if successful else false
     */
    public boolean updateLevels(long wordId, int gept, int ceec, int toeic) {
        if (database == null || !database.isOpen()) return false;

        boolean result = false;

        // Only the three exam level columns change; familiarity, timestamps and the change counter
        // stay as they are. False means a closed database or no row with that id.
        String whereClause = "_id=" + wordId;
        ContentValues values = new ContentValues();
        values.put("gept", gept);
        values.put("ceec", ceec);
        values.put("toeic", toeic);

        int updatedRows = database.update("words", values, whereClause, null);
        if (updatedRows > 0)
            result = true;

        return result;
    }

    /**
     * 
     * @param word
     * @param familiarity  New familiarity (0~7)
     * @return True if successful else false
     */
    public boolean recordFamiliarity(String word, int familiarity) {
        if (database == null || !database.isOpen()) return false;
        if (word == null || word.length() == 0) return false;
        if (familiarity < 0 || familiarity > 7) return false;

        // Stamps the change with the current local time; the checks above are repeated in
        // recordFamiliarityAt.
        return recordFamiliarityAt(word, familiarity, currentTimestamp());
    }

    /**
     * 
     * @param word
     * @param familiarity   New familiarity (0~7)
     * @param updateTime    New timestamp to use.
     * @return True if successful else false
     */
    public boolean recordFamiliarityAt(String word, int familiarity, String updateTime) {
        if (database == null || !database.isOpen()) return false;
        if (word == null || word.length() == 0) return false;
        if (familiarity < 0 || familiarity > 7) return false;
        // The first 8 characters must be the yyyyMMdd date, because they become updatetime and the
        // progress date; the whole string is kept as updatedetailtime.
        if (updateTime == null || updateTime.length() < 8) return false;

        boolean result = false;
        String wordDate = updateTime.substring(0, 8);
        int stepUp = familiarity;

        //先查询單詞碼
        DataRecord walkword = getWord(word);
        if (walkword == null) {
            // An unknown word is inserted directly at the given level, with an empty dectime.
            DataRecord dr = new DataRecord();
            dr.name = word;
            dr.type = familiarity;
            dr.value = wordDate;
            dr.extra = updateTime;
            dr.note = "";

            long id = insertWord(dr);
            if (id > 0) result = true;
        } else {
            String whereClause = "_id=" + walkword.id;
            ContentValues values = new ContentValues();

            values.put("familiarity", familiarity);
            values.put("updatetime", wordDate);
            values.put("updatedetailtime", updateTime);
            // Clearing dectime lifts the same-day guard in decreaseFamiliarity, which applies only
            // to an 8-character date.
            values.put("dectime", "");

            int updatedRows = database.update("words", values, whereClause, null);

            if (updatedRows > 0)
                result = true;

            // The progress step is the signed difference from the stored level: 3 to 5 records +2
            // and 5 to 1 records -4, while a new word records its whole level. It is used only
            // when result is true.
            stepUp -= walkword.type;
        }

        if (result) {
            //进度数据库记录
            StudyProgressDb progressDb = StudyProgressDb.getInstance();
            if (progressDb != null && progressDb.isOpen()) {
                // The other writers log fixed steps of +1 or -1, but this one logs the computed
                // step under the date taken from updateTime.
                progressDb.recordProgress(wordDate, stepUp);
            }

            incrementChangeCount();
        }

        return result;
    }

    /**
     * 
     * @param visitor Object implementing WordVisitor interface
     * @return True if method executed properly else false
     */
    public boolean forEachWord(final WordVisitor visitor) {
        if (visitor == null) return false;
        if (database == null || !database.isOpen()) return false;
        if (visitor == null) return false;

        String sql = String.format(Locale.getDefault(),
                "SELECT %s, %s, %s FROM %s ",
                "_id",
                "word",
                "familiarity",
                "words"
        );

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // One DataRecord is reused for every row, so a visitor that keeps the record must
                // copy its fields; only id, name and type are filled.
                DataRecord dd = new DataRecord();
                dd.id = cursor.getInt(0);
                dd.name = cursor.getString(1);
                dd.type = cursor.getInt(2);
                visitor.visit(dd);

                while (cursor.moveToNext()) {
                    dd.id = cursor.getInt(0);
                    dd.name = cursor.getString(1);
                    dd.type = cursor.getInt(2);
                    visitor.visit(dd);
                }
            }
        } catch (Exception e) {
            // A read failure is printed and iteration stops, but the method still returns true;
            // false is returned only for a null visitor or a closed database.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return true;
    }

    /**
     * 
     * @param gept  GEPT level
     * @return Number of mastered words
     */
    public int countMasteredByGept(int gept) {
        if (database == null || !database.isOpen()) {
            return 0;
        }

        // Same query as countMasteredByCeec, filtered on the gept column instead.
        String sql = String.format(Locale.getDefault(),
                "SELECT COUNT(*) FROM %s WHERE %s = %d AND %s = %d ",
                "words",
                "familiarity",
                7,
                "gept",
                gept
        );

        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, null);
            if (!cursor.moveToNext()) {
                return 0;
            }

            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    /**
     *
     * @param word Word to increase
     * @param checkUpdateDate Avoids multiple increases in single day if set to true
     * @return Current familiarity that was set after increase, -1 if failed to increase familiarity
     */
    public int increaseFamiliarity(String word, boolean checkUpdateDate) {
        if (database == null || !database.isOpen()) return -1;
        if (word == null || word.length() == 0) return -1;

        int currlevel = -1;
        // One timestamp supplies updatedetailtime and, through its first 8 characters, the date
        // for updatetime and the progress record, so the two always agree.
        String ts = currentTimestamp();
        String wordDate = ts.substring(0, 8);
        int stepUp = 0;

        //先查询單詞碼
        DataRecord walkword = getWord(word);
        if (walkword == null) {
            DataRecord dr = new DataRecord();

            dr.name = word;                 //單詞內容不能為空
            dr.type = 1;                    //新產生的單詞從1開始計數

            dr.value = wordDate;
            dr.extra = ts;
            dr.note = "";

            long id = insertWord(dr);
            if (id > 0) currlevel = dr.type;

            // A new word starts at level 1 and counts as a one-step rise.
            if (id > 0) stepUp = 1;
        } else {
            // The stored level is pulled into 0..6 before the +1, so the written value stays in
            // 1..7; a word already at 7 is written as 7 again and still counts as a step.
            if (walkword.type < 0)
                walkword.type = 0;

            //熟悉度最大就是7了
            else if (walkword.type >= 7)
                walkword.type = 6;

            //比較時間是否相同
            if (checkUpdateDate && walkword.value != null && 8 == walkword.value.length()) {
                // The same-day guard compares updatetime (value), the date of the last raise, with
                // today; a missing or non-8-character date skips it.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                try {
                    Date lastDate = sdf.parse(walkword.value);
                    Date newDate = sdf.parse(wordDate);

                    long diff = newDate.getTime() - lastDate.getTime();
                    // Within the same date, days is 0, so the call returns the level as adjusted
                    // above without writing anything or logging progress.
                    long days = diff / (1000 * 60 * 60 * 24);

                    if (days < 1)
                        return walkword.type;               //還在同一日，不能执行升级
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            String whereClause = "_id=" + walkword.id;
            ContentValues values = new ContentValues();

            currlevel = walkword.type;
            currlevel++;
            values.put("familiarity", currlevel);           //变成升級以後的數值
            values.put("updatetime", wordDate);
            // updatedetailtime gets the full timestamp that getWordsUpdatedAfter filters on;
            // dectime keeps its old value.
            values.put("updatedetailtime", ts);

            int updatedRows = database.update("words", values, whereClause, null);

            // When no row changed, the pre-increment level is reported and stepUp stays 0, so
            // nothing is logged.
            if (updatedRows <= 0)
                currlevel = walkword.type;
            if (updatedRows > 0)
                stepUp = 1;
        }

        if (stepUp > 0) {
            //进度数据库记录
            StudyProgressDb progressDb = StudyProgressDb.getInstance();
            if (progressDb != null && progressDb.isOpen()) {
                // Logged as +1 under today's date, whether the word was inserted or raised.
                progressDb.recordProgress(wordDate, 1);
            }

            incrementChangeCount();
        }

        return currlevel;
    }

    /**
     * 
     * @param word  Word to look up
     * @return DataRecord with Word information
     */
    public DataRecord getWordProgress(String word) {
        if (database == null || !database.isOpen()) return null;
        if (word == null || word.length() == 0) return null;

        String[] wordArgs = {word};
        String query = String.format("SELECT %s, %s FROM %s WHERE %s = ?",
                "familiarity",
                "updatetime",
                "words",
                "word");

        Cursor cursor = null;
        DataRecord dr = null;

        try {
            cursor = database.rawQuery(query, wordArgs);
            if (cursor.moveToFirst()) {
                // Only familiarity and the yyyyMMdd updatetime are filled; id and name keep
                // DataRecord's defaults, and an unknown word returns null.
                dr = new DataRecord();

                dr.type = cursor.getInt(0);
                dr.value = cursor.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return dr;
    }

    /**
     * Close the database
     */
    public void close3() {
        // Setting both fields to null makes every guarded method return its empty result
        // afterwards; a second call does nothing.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
            database = null;
        }
    }

    /**
     * 
     * @return ArrayList of all Word items
     */
    public ArrayList<String> getAllWords() {
        if (database == null || !database.isOpen()) return null;

        // There is no ORDER BY, so rows come back in SQLite's scan order; the result is null when
        // closed and empty for an empty table.
        String query = String.format("SELECT %s FROM %s ", "word", "words");

        ArrayList<String> wordlist = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    wordlist.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return wordlist;
    }

    /**
     *
     * @param word Word to look up
     * @return DataRecord with Word information if found else null
     */
    public DataRecord getWord(String word) {
        if (database == null || !database.isOpen()) return null;
        if (word == null || word.length() == 0) return null;

        String[] wordArgs = {word};
        // Matches the word by exact text and reads only the first matching row.
        String query = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?",
                "_id",
                "familiarity",
                "updatetime",
                "updatedetailtime",
                "dectime",
                "gept",
                "ceec",
                "toeic",
                "words",
                "word"
        );

        Cursor cursor = null;
        DataRecord dr = null;

        try {
            cursor = database.rawQuery(query, wordArgs);
            if (cursor.moveToFirst()) {
                dr = new DataRecord();

                dr.id = cursor.getInt(0);
                // name is copied from the argument, not read back from the row.
                dr.name = word;
                dr.type = cursor.getInt(1);
                dr.value = cursor.getString(2);
                dr.extra = cursor.getString(3);
                dr.note = cursor.getString(4);

                cursor.getInt(5);
                cursor.getInt(6);
                cursor.getInt(7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return dr;
    }

    /**
     * 
     * @param word Word to get familiarity for
     * @return Stored familiarity
     */
    public int getFamiliarity(String word) {
        // A closed database, an empty word and an unknown word all give 0, the same as a stored
        // level of 0.
        if (database == null || !database.isOpen()) return 0;
        if (word == null || word.length() == 0)
            return 0;

        String[] wordArgs = {word};
        String query = String.format("SELECT %s FROM %s WHERE %s = ?",
                "familiarity",
                "words",
                "word");

        Cursor cursor = null;
        int familiar = 0;       //默认都是0歷練

        try {
            cursor = database.rawQuery(query, wordArgs);
            if (cursor.moveToFirst()) {
                // Stored values are clamped to 0..7: 9 reads as 7, and -2 leaves familiar at its
                // default of 0.
                int dvalue = cursor.getInt(0);

                //目前使用7是最大值
                if (dvalue > 7)
                    familiar = 7;
                else if (dvalue >= 0)
                    familiar = dvalue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return familiar;
    }

    /**
     * 
     * @return List of unfamiliar words
     */
    public ArrayList<String> getUnfamiliarWords() {
        if (database == null || !database.isOpen()) return null;

        // Every level below the mastered value 7, including rows at 0.
        String query = String.format(Locale.getDefault(),
                "SELECT %s FROM %s WHERE %s < %d",
                "word",
                "words",
                "familiarity",
                7
        );

        ArrayList<String> wordlist = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    wordlist.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return wordlist;
    }

    /**
     * 
     * @return Total number of words
     */
    public int countWords() {
        if (database == null || !database.isOpen()) {
            return 0;
        }

        // Counts all rows, whatever their familiarity.
        String sql = String.format(
                "SELECT COUNT(*) FROM %s",
                "words"
        );

        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, null);
            if (!cursor.moveToNext()) {
                return 0;
            }

            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    public SQLiteDatabase getDatabase() {
        // Null before open() and after close3.
        return database;
    }

    /**
     * 
     * @return Number of words at maximum familiarity that have a TOEIC level
     */
    public int countMasteredToeic() {
        if (database == null || !database.isOpen()) {
            return 0;
        }

        // Unlike the GEPT and CEEC counts, this accepts any positive TOEIC level rather than one
        // given value.
        String sql = String.format(Locale.getDefault(),
                "SELECT COUNT(*) FROM %s WHERE %s = %d AND %s > 0 ",
                "words",
                "familiarity",
                7,
                "toeic"
        );

        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, null);
            if (!cursor.moveToNext()) {
                return 0;
            }

            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    /**
     * 
     * @return Number of words at maximum familiarity
     */
    public int countMastered() {
        if (database == null || !database.isOpen()) {
            return 0;
        }

        // Counts words at the mastered level regardless of their exam levels.
        String sql = String.format(Locale.getDefault(),
                "SELECT COUNT(*) FROM %s WHERE %s = %d",
                "words",
                "familiarity",
                7
        );

        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, null);
            if (!cursor.moveToNext()) {
                return 0;
            }

            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    /**
     * 
     * @return Number of database changes
     */
    public int getChangeCount() {
        // The counter lives in private preferences, so it survives new instances and app restarts;
        // nothing in this class resets it.
        SharedPreferences sp = context.getSharedPreferences("VocProgressTag", Context.MODE_PRIVATE);
        return sp.getInt("VocProgressChangeCount", 0);
    }

    /**
     * Increases the database change count by 1.
     */
    public void incrementChangeCount() {
        SharedPreferences sp = context.getSharedPreferences("VocProgressTag", Context.MODE_PRIVATE);
        // Reads, adds one and writes back; apply() saves to disk in the background, while the
        // in-memory preferences hold the new value for the next read.
        int count = sp.getInt("VocProgressChangeCount", 0);
        count++;

        SharedPreferences.Editor sd = sp.edit();
        sd.putInt("VocProgressChangeCount", count);
        sd.apply();
    }

    /**
     * 
     * @return True if the database has had at least 20 changes.
     */
    public boolean hasEnoughChanges() {
        int count = getChangeCount();
        // The threshold is 20 increments, counted by the familiarity writers here and by any
        // outside caller of incrementChangeCount.
        if (count >= 20)
            return true;
        return false;
    }

    /**
     * 
     * Open the database
     * 
     */
    public void open() {
        // Fetches a connection only when there is none or it is closed, so repeated calls keep the
        // current one.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * 
     * Interface to handle visits to each word database entry
     * 
     */
    public interface WordVisitor {
        /**
         * Called once per row by forEachWord with a shared, reused record.
         */
        void visit(DataRecord dr);
    }

}
