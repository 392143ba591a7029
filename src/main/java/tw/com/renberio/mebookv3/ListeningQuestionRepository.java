package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class ListeningQuestionRepository {
    public class ListeningQuestion {
        public String qid;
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

        //取得在題目敘述HTML中插入<img src="url">之圖片URL
        public String getImageUrl(){
            String imageUrl=null;
            int startIdx, endIdx;

            if (question==null) return null;

            startIdx = question.indexOf("<img src=\"", 0);
            if (startIdx>=0){
                startIdx += 10;
                endIdx = question.indexOf("\">", startIdx);
                if (endIdx > 0){
                    imageUrl = question.substring(startIdx, endIdx);
                }
            }
            return imageUrl;
        }

    }

    private HashMap<String, ListeningQuestion> questionsById = new HashMap<>();

    public ListeningQuestionRepository(Context context, SQLiteDatabase database){
        if (database!=null){
            String sql;
            Cursor cursor = null;
            try{
                sql="SELECT [qid], question, question_Org, question_Trl, " +
                        "mp3, mp3_time, " +
                        "choose1, choose2, choose3, choose4, " +
                        "choose1_org, choose2_org, choose3_org, choose4_org, " +
                        "choose1_trl, choose2_trl, choose3_trl, choose4_trl, " +
                        "answer, keyword, analyze FROM listening_independent ORDER BY [qid]";
                cursor = database.rawQuery(sql, null);

                if (cursor.moveToFirst())
                {
                    do {
                        ListeningQuestion item = new ListeningQuestion();
                        item.qid = cursor.getString(0);
                        item.question = cursor.getString(1);
                        item.questionOrg = cursor.getString(2);
                        item.questionTrl = cursor.getString(3);
                        item.mp3 = cursor.getString(4);
                        item.mp3Time = cursor.getString(5);
                        item.choose1 = cursor.getString(6);
                        item.choose2 = cursor.getString(7);
                        item.choose3 = cursor.getString(8);
                        item.choose4 = cursor.getString(9);
                        item.choose1Org = cursor.getString(10);
                        item.choose2Org = cursor.getString(11);
                        item.choose3Org = cursor.getString(12);
                        item.choose4Org = cursor.getString(13);
                        item.choose1Trl = cursor.getString(14);
                        item.choose2Trl = cursor.getString(15);
                        item.choose3Trl = cursor.getString(16);
                        item.choose4Trl = cursor.getString(17);
                        item.answer = cursor.getInt(18);
                        item.keyword = cursor.getString(19);
                        item.analyze = cursor.getString(20);
                        questionsById.put(item.qid, item);
                    }while(cursor.moveToNext());
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(cursor != null)
                    cursor.close();
            }
        }
    }

    public ListeningQuestion getQuestion(String qid){
        if (qid==null) return null;
        return questionsById.get(qid);
    }
}
