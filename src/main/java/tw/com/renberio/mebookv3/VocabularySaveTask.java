/*
 * Imports vocabulary familiarity records from a JSON array into WordDatabase on a background
 * thread while a modal progress dialog is shown. onPreExecute builds the dialog before the
 * background work starts. doInBackground writes every record inside one database transaction and
 * publishes a percentage after each one, which onProgressUpdate applies to the dialog.
 * onPostExecute or onCancelled dismisses the dialog, and only a normal finish notifies the
 * listener.
 */
package tw.com.renberio.mebookv3;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabularySaveTask extends AsyncTask<JSONArray, Integer, String> {

    public interface OnDoneListener {
        public void onDone();
    }

    private ProgressDialog progressDialog;
    private Context context;
    private String message;
    private OnDoneListener listener;

    public VocabularySaveTask(Context c, String message, OnDoneListener listener) {
        this.context = c;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(JSONArray... array) {
        // Only the first argument is read. An early return here still reaches onPostExecute, so
        // the listener is called even though nothing was written.
        if (array[0] == null) return null;
        WordDatabase wordDatabase = WordDatabase.getInstance();

        SQLiteDatabase database = wordDatabase.getDatabase();
        if (database == null) return null;

        // With an empty array the loop never runs, so the percentage division below never sees a
        // zero total.
        int total = array[0].length();
        database.beginTransaction();
        try {
            for (int i = 0; i < total; i++) {
                // A malformed element is logged and skipped without publishing progress, and the
                // transaction is still marked successful for the rest.
                try {
                    JSONObject jsonObj = array[0].getJSONObject(i);
                    String word = jsonObj.getString("vocabulary");
                    String timestamp = jsonObj.getString("TimeLatest");

                    // Clamped to 0..7 before storing, so 9 becomes 7 and -2 becomes 0.
                    int weight = jsonObj.getInt("degree");
                    if (weight < 0)
                        weight = 0;
                    else if (weight > 7)
                        weight = 7;

                    wordDatabase.recordFamiliarityAt(word, weight, timestamp);

                    // Integer percentage of records done: with three records it reports 33, 66,
                    // then 100.
                    publishProgress((i + 1) * 100 / total);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return null;
    }

    @Override
    protected void onCancelled(String result) {
        progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();

        if (listener != null)
            listener.onDone();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // Not cancelable, so the user cannot dismiss it while the transaction is still open.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}
