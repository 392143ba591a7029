/*
 * Loads every row of the listening_fillin table once, in qid order, into an in-memory list of
 * ListeningQuestion objects, and then answers lookups from that list without going back to the
 * database. The constructor does all the reading, and findQuestion scans the list from the start,
 * matching ids by exact string equality.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ListeningFillinStore {
    private ArrayList<ListeningQuestion> questions = new ArrayList<ListeningQuestion>();
    /**
     * 
     * @param context Current Android context
     * @param db      Database connection
     */
    public ListeningFillinStore(Context context, SQLiteDatabase db) {
        // A null database leaves the list empty, so every later findQuestion call returns null.
        if (db == null) return;
        Cursor cursor = null;
        try {
            String sql = "SELECT"
                    + " [qid], mp3, mp3_time, question, question_org, question_trl, answer, keyword, analyze"
                    + " FROM listening_fillin"
                    + " ORDER BY [qid]"
                    ;
            cursor = db.rawQuery(sql, null);
            // Read every row into a ListeningQuestion; only id, mp3 and question are kept
            if (cursor.moveToFirst()) {
                do {
                    ListeningQuestion process = new ListeningQuestion();

                    process.id = cursor.getString(0);
                    process.audioFile = cursor.getString(1);
                    cursor.getString(2);
                    process.content = cursor.getString(3);
                    cursor.getString(4);
                    cursor.getString(5);
                    cursor.getString(6);
                    cursor.getString(7);
                    cursor.getString(8);

                    questions.add(process);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A query or read failure is only printed; rows read before the failure stay in the
            // list and the remaining rows are not loaded.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     *
     * Find the question associated with the given Id.
     *
     */
    public ListeningQuestion findQuestion(String questionId) {
        if (questionId == null) return null;
        for (ListeningQuestion question : questions) {
            // If ids repeat, the first match in qid order is returned.
            if (question.id.compareTo(questionId) == 0) {
                return question;
            }
        }
        return null;
    }
    /**
     * An inner (non-static) class, so each instance is bound to the store that created it.
     */
    public class ListeningQuestion {
        public String id;               // The question ID
        public String audioFile;           // The audio (mp3 column)
        public String content;     // The question
    }
}
