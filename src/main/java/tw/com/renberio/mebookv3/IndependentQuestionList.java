package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class IndependentQuestionList {
    public class IndependentQuestion {
        public String id;
        public String question;
        public String questionTrl;
        public String choice1;
        public String choice2;
        public String choice3;
        public String choice4;
        public String choice1Org;
        public String choice2Org;
        public String choice3Org;
        public String choice4Org;
        public String choice1Trl;
        public String choice2Trl;
        public String choice3Trl;
        public String choice4Trl;
        public int answer;
        public String keyword;
        public String analyze;
    }

    private ArrayList<IndependentQuestion> questions = new ArrayList<>();

    public IndependentQuestionList(Context context, SQLiteDatabase db) {
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT [qid], question, question_Org, question_Trl, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer, keyword, analyze FROM reading_independent ORDER BY [qid]", null);
                if (cursor.moveToFirst()) {
                    IndependentQuestion question;
                    do {
                        question = new IndependentQuestion();
                        question.id = cursor.getString(0);
                        question.question = cursor.getString(1);
                        cursor.getString(2);
                        question.questionTrl = cursor.getString(3);
                        question.choice1 = cursor.getString(4);
                        question.choice2 = cursor.getString(5);
                        question.choice3 = cursor.getString(6);
                        question.choice4 = cursor.getString(7);
                        question.choice1Org = cursor.getString(8);
                        question.choice2Org = cursor.getString(9);
                        question.choice3Org = cursor.getString(10);
                        question.choice4Org = cursor.getString(11);
                        question.choice1Trl = cursor.getString(12);
                        question.choice2Trl = cursor.getString(13);
                        question.choice3Trl = cursor.getString(14);
                        question.choice4Trl = cursor.getString(15);
                        question.answer = cursor.getInt(16);
                        question.keyword = cursor.getString(17);
                        question.analyze = cursor.getString(18);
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

    public IndependentQuestion findQuestion(String id) {
        if (id == null) return null;
        for (IndependentQuestion item : this.questions) {
            if (item.id.compareTo(id) == 0) return item;
        }
        return null;
    }
}
