package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IntegratedListeningRepository {
    public class IntegratedListeningQuestion {
        public String qid;
        public String toPid;
        public String question;
        public String questionOrg;
        public String questionTrl;
        public String mp3;
        public String mp3Time;
        public String choose1;
        public String choose2;
        public String choose3;
        public String choose4;
        public String choose1Org;
        public String choose2Org;
        public String choose3Org;
        public String choose4Org;
        public String choose1Trl;
        public String choose2Trl;
        public String choose3Trl;
        public String choose4Trl;
        public int answer;
        public String keyword;
        public String analyze;
    }

    private ArrayList<IntegratedListeningQuestion> questions = new ArrayList<>();
    private HashMap<String, String> pidByQid = new HashMap<>();

    public IntegratedListeningRepository(Context context, SQLiteDatabase database){
        if (database!=null){
            String sql;
            Cursor cursor = null;
            try{
                sql="SELECT [qid], to_pid, question, question_Org, question_Trl, " +
                        "mp3, mp3_time, " +
                        "choose1, choose2, choose3, choose4, " +
                        "choose1_org, choose2_org, choose3_org, choose4_org, " +
                        "choose1_trl, choose2_trl, choose3_trl, choose4_trl, " +
                        "answer, keyword, analyze FROM listening_integrated ORDER BY [qid]";
                cursor = database.rawQuery(sql, null);

                if (cursor.moveToFirst())
                {
                    do {
                        IntegratedListeningQuestion item = new IntegratedListeningQuestion();
                        item.qid = cursor.getString(0);
                        item.toPid = cursor.getString(1);
                        item.question = cursor.getString(2);
                        item.questionOrg = cursor.getString(3);
                        item.questionTrl = cursor.getString(4);
                        item.mp3 = cursor.getString(5);
                        item.mp3Time = cursor.getString(6);
                        item.choose1 = cursor.getString(7);
                        item.choose2 = cursor.getString(8);
                        item.choose3 = cursor.getString(9);
                        item.choose4 = cursor.getString(10);
                        item.choose1Org = cursor.getString(11);
                        item.choose2Org = cursor.getString(12);
                        item.choose3Org = cursor.getString(13);
                        item.choose4Org = cursor.getString(14);
                        item.choose1Trl = cursor.getString(15);
                        item.choose2Trl = cursor.getString(16);
                        item.choose3Trl = cursor.getString(17);
                        item.choose4Trl = cursor.getString(18);
                        item.answer = cursor.getInt(19);
                        item.keyword = cursor.getString(20);
                        item.analyze = cursor.getString(21);
                        questions.add(item);
                        pidByQid.put(item.qid, item.toPid);
                    }while(cursor.moveToNext());
                }
            }catch(Exception e){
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
            if (item.qid.compareTo(qid) == 0) return item;
        }
        return null;
    }

    // True when the question is the first one or its passage differs from the preceding question's
    public boolean hasPidConflict(String qid){
        if (qid==null) return false;

        IntegratedListeningQuestion item2nd=null;
        for (Iterator<IntegratedListeningQuestion> it = questions.iterator(); it.hasNext(); ) {
            IntegratedListeningQuestion item = it.next();
            if (item.qid.compareTo(qid) == 0) {
                if (item2nd!=null){
                    if (item.toPid.compareTo(item2nd.toPid) == 0) {
                        return false;
                    }else{
                        return true;
                    }
                }
                return true;
            }else{
                item2nd=item;
            }
        }
        return false;
    }
}
