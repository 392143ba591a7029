/*
 * Background task that looks up each WordDatabase word in the level table and writes its GEPT,
 * CEEC and TOEIC levels back by record id, counting successful updates. It returns 0 at once if a
 * database is missing or the level table is not ready. The callback runs on the UI thread
 * afterwards, whatever the count.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.os.AsyncTask;

import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.WordDatabase;

/*
 * Fills the GEPT, CEEC and TOEIC levels of the words already in the word database
 * from the word level table (WordDatabaseHelper).
 */
public class VocabFillTask extends AsyncTask<Void, Integer, Integer> {

    private FillCallback callback;

    public interface FillCallback {
        void onFinish();
    }

    public VocabFillTask(Context context, FillCallback taskCallback) {
        this.callback = taskCallback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        final WordDatabase wordDb = WordDatabase.getInstance();
        final WordDatabaseHelper levelDb = WordDatabaseHelper.getInstance();
        if ((null == wordDb) || (null == levelDb) || !levelDb.isReady()) return 0;

        // A one-element array lets the anonymous visitor increase the count.
        final int[] filled = {0};
        wordDb.forEachWord(new WordDatabase.WordVisitor() {
            @Override
            public void visit(DataRecord dr) {
                WordLevels wl = levelDb.getWordLevels(dr.name);
                if ((null != wl) && wordDb.updateLevels(dr.id, wl.gept, wl.ceec, wl.toeic)) filled[0]++;
            }
        });
        return filled[0];
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (null != callback) callback.onFinish();
    }
}
