/*
 * Loads the reading_integrated table, ordered by qid, into a list of four-option sub-questions,
 * each tagged with the id of the passage it belongs to (to_pid). The constructor fills both the
 * list and a map from question id to passage id; findQuestion looks questions up by id, and
 * hasConflict walks the same ordered list to tell whether a question starts a new passage group.
 * Because hasConflict compares neighbours, its answers depend on the qid order the query imposes.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class IntegratedQuestionList {

    public class IntegratedQuestion {
        public String id;
        public String passageId;
        public String subQuestion;
        public String subQuestionTranslation;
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
        public int answer;
        public String keyword;
        public String analysis;
    }

    private ArrayList<IntegratedQuestion> questions = new ArrayList<>();
    /**
     * Maps each question id to its to_pid; with duplicate ids the later row overwrites the earlier
     * entry.
     */
    private HashMap<String, String> targetIds = new HashMap<>();

    public IntegratedQuestionList(Context context, SQLiteDatabase db) {
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT [qid], to_pid, question, question_Org, question_Trl, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer, keyword, analyze FROM reading_integrated ORDER BY [qid]", null);
                if (cursor.moveToFirst()) {
                    IntegratedQuestion question;
                    do {
                        question = new IntegratedQuestion();
                        question.id = cursor.getString(0);
                        question.passageId = cursor.getString(1);
                        question.subQuestion = cursor.getString(2);
                        // question_Org is read but dropped, keeping indexes aligned: question_Trl
                        // is 4, choose1 is 5 and analyze is 19.
                        cursor.getString(3);
                        question.subQuestionTranslation = cursor.getString(4);
                        question.optionA = cursor.getString(5);
                        question.optionB = cursor.getString(6);
                        question.optionC = cursor.getString(7);
                        question.optionD = cursor.getString(8);
                        question.optionTextA = cursor.getString(9);
                        question.optionTextB = cursor.getString(10);
                        question.optionTextC = cursor.getString(11);
                        question.optionTextD = cursor.getString(12);
                        question.optionTranslationA = cursor.getString(13);
                        question.optionTranslationB = cursor.getString(14);
                        question.optionTranslationC = cursor.getString(15);
                        question.optionTranslationD = cursor.getString(16);
                        question.answer = cursor.getInt(17);
                        question.keyword = cursor.getString(18);
                        question.analysis = cursor.getString(19);
                        questions.add(question);
                        // Loading stops at the first exception; rows added before it stay in both
                        // the list and the map.
                        targetIds.put(question.id, question.passageId);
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
     * Linear search returning the first exact id match, or null for a null or unknown id.
     */
    public IntegratedQuestion findQuestion(String id) {
        if (id == null) return null;
        for (IntegratedQuestion item : this.questions) {
            if (item.id.compareTo(id) == 0) return item;
        }
        return null;
    }

    // true when the question is the first one or its to_pid differs from the preceding question's
    public boolean hasConflict(String id) {
        if (id == null) return false;
        IntegratedQuestion previous = null;
        // Example with rows q1/p1, q2/p1, q3/p2: q1 has no predecessor and gives true, q2 matches
        // p1 and gives false, q3 differs from p1 and gives true.
        for (IntegratedQuestion item : this.questions) {
            if (item.id.compareTo(id) != 0) {
                // previous tracks the last non-matching item, so when the match is found it holds
                // the list entry just before it.
                previous = item;
                continue;
            }

            if (previous == null) return true;
            return (item.passageId.compareTo(previous.passageId) != 0);
        }
        // An id absent from the list is treated as no conflict.
        return false;
    }
}
