/*
 * Loads every row of the reading_fillin table, sorted by qid, into an in-memory list once at
 * construction, and serves lookups by id from that list. A null database or a query failure leaves
 * the list empty or holding only the rows read before the error.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FillinQuestionList {

    public class FillinQuestion {
        public String id;
        public String content;
        public String answer;
        public String keyword;
        public String analysis;
    }

    /**
     * Filled only by the constructor and afterwards only read.
     */
    private ArrayList<FillinQuestion> questions = new ArrayList<>();

    public FillinQuestionList(Context context, SQLiteDatabase db) {
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT [qid], question, question_Org, question_Trl, answer, keyword, analyze FROM reading_fillin ORDER BY [qid]", null);
                if (cursor.moveToFirst()) {
                    FillinQuestion question;
                    do {
                        question = new FillinQuestion();
                        question.id = cursor.getString(0);
                        question.content = cursor.getString(1);
                        // The original and translated question columns are read but not kept.
                        cursor.getString(2);
                        cursor.getString(3);
                        question.answer = cursor.getString(4);
                        question.keyword = cursor.getString(5);
                        question.analysis = cursor.getString(6);
                        questions.add(question);
                    } while (cursor.moveToNext());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Linear scan in qid order returning the first exact id match, or null for a null or unknown
     * id.
     */
    public FillinQuestion findQuestion(String id) {
        if (id == null) return null;
        for (FillinQuestion item : this.questions) {
            if (item.id.compareTo(id) == 0) return item;
        }
        return null;
    }
}
