/*
 * Loads every row of the reading_independent table, ordered by qid, into a list of four-option
 * questions when constructed, then answers lookups by id. Each row maps to one
 * IndependentQuestion: the question text and its translation, four options each with option, text
 * and translation strings, an integer answer, a keyword and an analysis. A null database gives an
 * empty list, and an exception stops loading after printing its stack trace, keeping rows already
 * added.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class IndependentQuestionList {
    /**
     * One row of the query; fields are public and assigned directly by the loading loop.
     */
    public class IndependentQuestion {
        public String id;
        public String content;
        public String translation;
        public String optionA;
        public String optionB;
        public String optionC;
        public String optionD;
        public String optionTextA;
        public String optionTextB;
        public String optionTextC;
        public String optionTextD;
        public String optionTranslationA;
        public String optionTranslationB;
        public String optionTranslationC;
        public String optionTranslationD;
        /**
         * Stored as an int, unlike the other fields, read with getInt from the answer column.
         */
        public int answer;
        public String keyword;
        public String analysis;
    }

    private ArrayList<IndependentQuestion> questions = new ArrayList<>();

    public IndependentQuestionList(Context context, SQLiteDatabase db) {
        // Without a database the list stays empty and every findQuestion call returns null.
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT [qid], question, question_Org, question_Trl, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer, keyword, analyze FROM reading_independent ORDER BY [qid]", null);
                if (cursor.moveToFirst()) {
                    IndependentQuestion question;
                    do {
                        question = new IndependentQuestion();
                        question.id = cursor.getString(0);
                        question.content = cursor.getString(1);
                        // question_Org is read and discarded, so column indexes after it still
                        // line up with the SELECT list: choose1 is index 4 and analyze is 18.
                        cursor.getString(2);
                        question.translation = cursor.getString(3);
                        question.optionA = cursor.getString(4);
                        question.optionB = cursor.getString(5);
                        question.optionC = cursor.getString(6);
                        question.optionD = cursor.getString(7);
                        question.optionTextA = cursor.getString(8);
                        question.optionTextB = cursor.getString(9);
                        question.optionTextC = cursor.getString(10);
                        question.optionTextD = cursor.getString(11);
                        question.optionTranslationA = cursor.getString(12);
                        question.optionTranslationB = cursor.getString(13);
                        question.optionTranslationC = cursor.getString(14);
                        question.optionTranslationD = cursor.getString(15);
                        question.answer = cursor.getInt(16);
                        question.keyword = cursor.getString(17);
                        question.analysis = cursor.getString(18);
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
     * Linear search that returns the first question whose id equals the argument exactly, or null.
     */
    public IndependentQuestion findQuestion(String id) {
        if (id == null) return null;
        for (IndependentQuestion item : this.questions) {
            if (item.id.compareTo(id) == 0) return item;
        }
        return null;
    }
}
