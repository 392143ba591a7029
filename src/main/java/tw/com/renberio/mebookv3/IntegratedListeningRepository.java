/*
 * Loads every row of the listening_integrated table once, when constructed, into a list ordered by
 * qid and a map from qid to passage id. getQuestion scans that list for an exact qid match.
 * hasPidConflict uses the list order to tell whether a question begins a new passage compared with
 * the one just before it. The database is not read again after construction, so later table
 * changes are not seen. A null database or a failed query leaves the collections empty or partly
 * filled, and lookups then return null or false.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IntegratedListeningRepository {
    /**
     * One row of listening_integrated; the fields follow the column order of the constructor's
     * query.
     */
    public class IntegratedListeningQuestion {
        public String qid;
        public String passageId;
        public String subQuestion;
        public String questionText;
        public String subQuestionTranslation;
        public String audioFile;
        public String timeRange;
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

    /**
     * Kept in query order, sorted by qid, which hasPidConflict relies on to find each question's
     * predecessor.
     */
    private ArrayList<IntegratedListeningQuestion> questions = new ArrayList<>();
    /**
     * Filled while loading with each question's passage id; a repeated qid overwrites the earlier
     * entry.
     */
    private HashMap<String, String> pidByQid = new HashMap<>();

    public IntegratedListeningRepository(Context context, SQLiteDatabase database){
        // With a null database both collections stay empty.
        if (database!=null){
            String sql;
            Cursor cursor = null;
            try{
                // The position of each column in this list is the index read below, so adding or
                // reordering a column means shifting every getString and getInt index after it.
                sql="SELECT [qid], to_pid, question, question_Org, question_Trl, " +
                        "mp3, mp3_time, " +
                        "choose1, choose2, choose3, choose4, " +
                        "choose1_org, choose2_org, choose3_org, choose4_org, " +
                        "choose1_trl, choose2_trl, choose3_trl, choose4_trl, " +
                        "answer, keyword, analyze FROM listening_integrated ORDER BY [qid]";
                cursor = database.rawQuery(sql, null);

                // An empty result makes moveToFirst false and leaves the collections empty.
                if (cursor.moveToFirst())
                {
                    do {
                        IntegratedListeningQuestion item = new IntegratedListeningQuestion();
                        item.qid = cursor.getString(0);
                        item.passageId = cursor.getString(1);
                        item.subQuestion = cursor.getString(2);
                        item.questionText = cursor.getString(3);
                        item.subQuestionTranslation = cursor.getString(4);
                        item.audioFile = cursor.getString(5);
                        item.timeRange = cursor.getString(6);
                        item.optionA = cursor.getString(7);
                        item.optionB = cursor.getString(8);
                        item.optionC = cursor.getString(9);
                        item.optionD = cursor.getString(10);
                        item.optionTextA = cursor.getString(11);
                        item.optionTextB = cursor.getString(12);
                        item.optionTextC = cursor.getString(13);
                        item.optionTextD = cursor.getString(14);
                        item.optionTranslationA = cursor.getString(15);
                        item.optionTranslationB = cursor.getString(16);
                        item.optionTranslationC = cursor.getString(17);
                        item.optionTranslationD = cursor.getString(18);
                        item.answer = cursor.getInt(19);
                        item.keyword = cursor.getString(20);
                        item.analysis = cursor.getString(21);
                        questions.add(item);
                        pidByQid.put(item.qid, item.passageId);
                    }while(cursor.moveToNext());
                }
            }catch(Exception e){
                // Rows added before the exception stay loaded, so a failure midway leaves a
                // partial list.
                e.printStackTrace();
            }
            finally{
                if(cursor != null) cursor.close();
            }
        }
    }

    public IntegratedListeningQuestion getQuestion(String qid){
        if (qid==null) return null;

        IntegratedListeningQuestion item;
        for (Iterator<IntegratedListeningQuestion> it = questions.iterator(); it.hasNext(); ) {
            item = it.next();
            // Case-sensitive exact match; the first matching question in list order is returned.
            if (item.qid.compareTo(qid) == 0) return item;
        }
        return null;
    }

    // True when the question is the first one or its passage differs from the preceding question's
    public boolean hasPidConflict(String qid){
        // A null or unknown qid gives false. Example with q1(p1), q2(p1), q3(p2): q1 has no
        // predecessor and gives true, q2 shares p1 with q1 and gives false, q3 moves to p2 and
        // gives true.
        if (qid==null) return false;

        IntegratedListeningQuestion item2nd=null;
        for (Iterator<IntegratedListeningQuestion> it = questions.iterator(); it.hasNext(); ) {
            IntegratedListeningQuestion item = it.next();
            if (item.qid.compareTo(qid) == 0) {
                if (item2nd!=null){
                    if (item.passageId.compareTo(item2nd.passageId) == 0) {
                        return false;
                    }else{
                        return true;
                    }
                }
                return true;
            }else{
                // Remembers the previous question in list order for the passage comparison.
                item2nd=item;
            }
        }
        // Reached only when no question has the given qid.
        return false;
    }
}
