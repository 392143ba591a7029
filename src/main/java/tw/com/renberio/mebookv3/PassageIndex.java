/*
 * Loads every row of reading_passage into memory when constructed, keyed by pid, and merges
 * paragraphs that share a pid into one Passage. Rows arrive ordered by pid and paragraph, so the
 * first paragraph's object becomes the stored entry. The content, translation and keyword of later
 * paragraphs are appended to it, separated by blank lines. getPassage looks up the merged result,
 * and a null database leaves the index empty.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class PassageIndex {
    private HashMap<String, Passage> passages = new HashMap<String, Passage>();

    public class Passage {
        public String pid;
        public String content;
        public String translation;
        public String keyword;
    }

    public PassageIndex(Context ctx, SQLiteDatabase db) {
        if (db == null)
            return;

        String query = "SELECT [pid], paragraph, content, content_org, content_trl, keyword FROM reading_passage ORDER BY [pid], paragraph";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // col advances in SELECT column order, so the reads must stay in the same
                    // order as the query's columns.
                    int col = 0;

                    Passage passage = new Passage();
                    passage.pid = cursor.getString(col++);
                    int paragraph = cursor.getInt(col++);
                    passage.content = cursor.getString(col++);
                    String content_org = cursor.getString(col++);
                    passage.translation = cursor.getString(col++);
                    passage.keyword = cursor.getString(col++);

                    // paragraphs of the same passage are joined into the first entry
                    Passage p = passages.get(passage.pid);
                    if (p != null) {
                        // A null or empty part adds nothing. The CRLF CRLF separator is added only
                        // when the stored text is already non-empty, so A then B gives A, a blank
                        // line, then B.
                        if (passage.content != null && passage.content.length() > 0) {
                            // A null stored value is reset to an empty string first, so appending
                            // never produces the text null.
                            if (p.content == null || p.content.length() <= 0)
                                p.content = "";
                            else
                                p.content += "\r\n\r\n";
                            p.content += (passage.content);
                        }

                        if (passage.translation != null && passage.translation.length() > 0) {
                            if (p.translation == null || p.translation.length() <= 0)
                                p.translation = "";
                            else
                                p.translation += "\r\n\r\n";
                            p.translation += (passage.translation);
                        }

                        if (passage.keyword != null && passage.keyword.length() > 0) {
                            if (p.keyword == null || p.keyword.length() <= 0)
                                p.keyword = "";
                            else
                                p.keyword += "\r\n\r\n";
                            p.keyword += (passage.keyword);
                        }
                    }
                    else
                        passages.put(passage.pid, passage);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // A failure partway through is printed and stops loading, and passages added before it
            // are kept.
            ex.printStackTrace();
        } finally {
            // The cursor is closed on both success and failure.
            if (cursor != null)
                cursor.close();
        }

        return;
    }

    public Passage getPassage(String pid) {
        // A null pid returns null without a map lookup.
        if (pid == null)
            return null;
        return passages.get(pid);
    }
}
