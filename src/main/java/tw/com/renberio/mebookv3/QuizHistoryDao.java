/*
 * Stores quiz answers per menu and question in the quizhistory table, reached through
 * QuizHistoryDbHelper. open() must run before the other methods. The query methods return null,
 * false or 0 while no connection is open, and insert returns -1 until open() has run. saveAnswer
 * works as an upsert: it calls findRecord, then either updates that row's answer or calls insert.
 * countCorrect and countAll read counts back, with an answer above 0 counted as correct.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * sqlite database
 */
public class QuizHistoryDao {

    private QuizHistoryDbHelper helper = null;
    /**
     * sqlite database连接对象
     */
    private SQLiteDatabase database = null;
    public QuizHistoryDao(Context context, String path) {
        helper = new QuizHistoryDbHelper(context, path);
    }

    /**
     * 打开sqlite数据库
     */
    public void open() {
        // Reuses a connection that is already open and opens a new one only when none exists or it
        // was closed.
        if(database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * 保存数据
     */
    public long insert(QuizRecord entity) {
        // Returns -1 without writing when open() has not run or the entity is null; otherwise it
        // returns the row id that SQLiteDatabase.insert reports, which is -1 on failure.
        if (database == null) {
            return -1;
        }
        if (entity == null) {
            return -1;
        }

        long number = -1;
        ContentValues values = new ContentValues();

        // Only menu id, question id and answer are written; the entity's recordId is not used.
        values.put("menu_id", entity.menuId);
        values.put("qid", entity.questionId);
        values.put("answer", entity.answer);
        number = database.insert("quizhistory", null, values);

        return number;
    }

    /**
     * 按 menu_id 和 qid 查找记录，找不到时返回 null
     */
    public QuizRecord findRecord(String menuId, String qid) {
        if (database == null || !database.isOpen()) {
            return null;
        }
        if (menuId == null || menuId.length() == 0 || qid == null || qid.length() == 0) {
            return null;
        }

        Cursor c = null;
        QuizRecord record = null;
        String[] selectionArgs = {menuId, qid};
        // Expands to SELECT _id, menu_id, qid, answer FROM quizhistory WHERE menu_id = ? AND qid =
        // ?; the column order matches cursor indexes 0 to 3 below.
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = ? AND %s = ?", "_id", "menu_id", "qid", "answer", "quizhistory", "menu_id", "qid");
        try {
            c = database.rawQuery(sql, selectionArgs);
            // The break makes this run at most once, so only the first matching row is returned.
            while (c.moveToFirst()) {
                record = new QuizRecord();
                record.recordId = c.getInt(0);
                record.menuId = c.getString(1);
                record.questionId = c.getString(2);
                record.answer = c.getInt(3);
                break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return record;
    }

    /**
     * 关闭数据库连接
     */
    public void close2() {
        // A second call does nothing because helper is already null.
        if (helper != null) {
            helper.close();
            helper = null;
            database = null;
        }
    }

    public boolean saveAnswer(String menuId, String qid, int answer) {
        if (database == null || !database.isOpen()) {
            return false;
        }
        if (menuId == null || menuId.length() == 0 || qid == null || qid.length() == 0) {
            return false;
        }

        // Example: saveAnswer("m1", "q3", 1) with no matching row inserts a new row; calling
        // saveAnswer("m1", "q3", 0) afterwards updates that same row's answer to 0.
        QuizRecord record = findRecord(menuId, qid);
        if (null != record) {
            // The numeric id is concatenated directly, giving e.g. "_id=7", so no where arguments
            // are needed.
            String where = "_id" + "=" + record.recordId;
            ContentValues values = new ContentValues();
            values.put("answer", answer);
            int res = database.update("quizhistory", values, where, null);
            // Zero rows changed counts as failure.
            if (res <= 0) {
                return false;
            }
        } else {
            QuizRecord newRecord = new QuizRecord();
            newRecord.menuId = menuId;
            newRecord.questionId = qid;
            newRecord.answer = answer;

            long res2 = insert(newRecord);
            if (res2 <= 0) {
                return false;
            }
        }

        return true;
    }

    public int countCorrect() {
        if (database == null || !database.isOpen()) {
            return 0;
        }
        // Only answers above 0 count, so rows with answers 1, 0 and 2 give a result of 2.
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s > 0", "quizhistory", "answer");

        Cursor c = null;
        int count = 0;

        try {
            c = database.rawQuery(sql, null);
            // COUNT(*) yields a single row; if the query throws, count stays 0.
            while(c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    public int countAll() {
        if (database == null || !database.isOpen()) {
            return 0;
        }
        // Counts every row regardless of its answer, so countCorrect is never larger than this.
        String sql = String.format("SELECT COUNT(*) FROM %s", "quizhistory");

        Cursor c = null;
        int count = 0;

        try {
            c = database.rawQuery(sql, null);
            while(c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }
}
