/*
 * Reads every listening_passage row once, when constructed, into a map keyed by pid, and
 * getPassage answers lookups from that map alone. A null database or a failed query leaves the map
 * empty or partly filled, so getPassage returns null for the missing ids. Later changes to the
 * table are not seen.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class ListeningPassageRepository {
    public class ListeningPassage {
        public String pid;
        public String audioFile;
        public String timeRange;
        public String summary;
        public String transcript;
        public String translation;
        public String keyword;
    }

    /**
     * Keyed by pid; if a pid repeats, the last row read replaces the earlier one.
     */
    private HashMap<String, ListeningPassage> passagesById = new HashMap<>();

    public ListeningPassageRepository(Context context, SQLiteDatabase database){
        if (database!=null){
            String sql;
            Cursor cursor = null;
            try{
                // The order of this column list fixes the indexes used by the getString calls
                // below.
                sql="SELECT [pid], mp3, mp3_time, " +
                    "content, content_org, content_trl, keyword FROM listening_passage ORDER BY [pid]";
                cursor = database.rawQuery(sql, null);

                if (cursor.moveToFirst())
                {
                    do {
                        ListeningPassage item = new ListeningPassage();
                        item.pid = cursor.getString(0);
                        item.audioFile = cursor.getString(1);
                        item.timeRange = cursor.getString(2);
                        item.summary = cursor.getString(3);
                        item.transcript = cursor.getString(4);
                        item.translation = cursor.getString(5);
                        item.keyword = cursor.getString(6);
                        passagesById.put(item.pid, item);
                    }while(cursor.moveToNext());
                }
            }catch(Exception e){
                // Passages stored before the exception stay in the map.
                e.printStackTrace();
            }finally{
                if(cursor != null)
                    cursor.close();
            }
        }
    }

    public ListeningPassage getPassage(String pid){
        if (pid==null) return null;
        // Also null when the pid is not in the map.
        return passagesById.get(pid);
    }
}
