/*
 * Loads every row of listening_independent into a map keyed by qid when constructed, and
 * getQuestion serves lookups from memory only. Each ListeningQuestion can also pull the first
 * embedded image URL out of its HTML content. A null database or a failed query yields no entries
 * or only some, and lookups for the missing ids return null.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class ListeningQuestionRepository {
    /**
     * One row of listening_independent; the fields follow the column order of the constructor's
     * query.
     */
    public class ListeningQuestion {
        public String qid;
        public String content;
        public String transcript;
        public String translation;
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

        //取得在題目敘述HTML中插入<img src="url">之圖片URL
        public String getImageUrl(){
            String imageUrl=null;
            int startIdx, endIdx;

            // Only the first occurrence is used, and only in the exact form <img src=" with one
            // space and double quotes.
            if (content==null) return null;

            startIdx = content.indexOf("<img src=\"", 0);
            if (startIdx>=0){
                // Skips the 10 characters of <img src=" so startIdx lands on the URL. Example: for
                // x<img src="a.png"> indexOf gives 1, plus 10 gives 11, the closing "> is found at
                // 16, and substring(11, 16) is a.png.
                startIdx += 10;
                endIdx = content.indexOf("\">", startIdx);
                // When no closing "> follows the opening, the result stays null.
                if (endIdx > 0){
                    imageUrl = content.substring(startIdx, endIdx);
                }
            }
            return imageUrl;
        }

    }

    /**
     * Keyed by qid; a repeated qid keeps the last row read.
     */
    private HashMap<String, ListeningQuestion> questionsById = new HashMap<>();

    public ListeningQuestionRepository(Context context, SQLiteDatabase database){
        if (database!=null){
            String sql;
            Cursor cursor = null;
            try{
                // Same columns as the integrated query minus to_pid, so every index is one lower;
                // keep the getString indexes aligned with this list.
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
                        item.content = cursor.getString(1);
                        item.transcript = cursor.getString(2);
                        item.translation = cursor.getString(3);
                        item.audioFile = cursor.getString(4);
                        item.timeRange = cursor.getString(5);
                        item.optionA = cursor.getString(6);
                        item.optionB = cursor.getString(7);
                        item.optionC = cursor.getString(8);
                        item.optionD = cursor.getString(9);
                        item.optionTextA = cursor.getString(10);
                        item.optionTextB = cursor.getString(11);
                        item.optionTextC = cursor.getString(12);
                        item.optionTextD = cursor.getString(13);
                        item.optionTranslationA = cursor.getString(14);
                        item.optionTranslationB = cursor.getString(15);
                        item.optionTranslationC = cursor.getString(16);
                        item.optionTranslationD = cursor.getString(17);
                        item.answer = cursor.getInt(18);
                        item.keyword = cursor.getString(19);
                        item.analysis = cursor.getString(20);
                        questionsById.put(item.qid, item);
                    }while(cursor.moveToNext());
                }
            }catch(Exception e){
                // Questions stored before the exception stay in the map.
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
