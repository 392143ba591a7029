/*
 * Posts a JSON sync request for one user to a server URL in the background and, on success, hands
 * the returned word list to a VocabularySaveTask before reporting the server's counts and strings
 * to a SyncCallback. onPreExecute shows a spinner that cannot be cancelled. doInBackground builds
 * and sends the body and records the kind of failure in errorType. onPostExecute then reads
 * errorType on the UI thread to pick a message or to carry on. execute must be given three
 * strings: the URL, the word list JSON and the progress JSON, and the cancelled flag set by
 * cancel() is read only after the response arrives.
 */
package tw.com.renberio.icrtmebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralvotra.icrt.test1.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.renberio.mebookv3.VocabularySaveTask;
import tw.com.renberio.mebookv3.WordDatabase;

/**
 * 資料同步器。
 */
public class DataSyncTask extends AsyncTask<String, Integer, String> {

    /**
     * 同步結果接收器。
     */
    public interface SyncCallback {
        /**
         * Called only after the VocabularySaveTask reports done, with the TimeUpdate value from
         * the server response rather than the one that was sent.
         */
        void onSyncSuccess(String timeUpdate, int mymebook, int myfinishedbook, int myword, int myfinishedword,
                           String gept, String ceec, String toeic);
    }

    private Context context;
    private ProgressDialog progressDialog;
    private SyncCallback listener;

    // 0 =無錯誤。 1=URL無效。 2=其他錯誤。 3=IO例外異常。 4=連線逾時。
    private int errorType = 0;

    private String userId;
    private String sessionToken;
    /**
     * Sent as TimeUpdate; null is sent as "0".
     */
    private String timeUpdate;
    /**
     * Set only by cancel(), which is separate from AsyncTask's own cancellation, so setting it
     * neither stops the request nor triggers onCancelled.
     */
    private boolean cancelled;

    /**
     * 建構方法。
     *
     * @param context    內容物
     * @param userId     使用者 ID
     * @param timeUpdate 上次同步時間
     * @param listener   接收器
     */
    public DataSyncTask(Context context, String userId, String sessionToken, String timeUpdate, SyncCallback listener) {
        this.context = context;
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.timeUpdate = timeUpdate;
        this.listener = listener;

        cancelled = false;
    }

    /**
     * 將輸入串流讀成字串。
     *
     * @param stream 輸入串流
     * @return 讀得的字串
     * @throws IOException 若讀取作業失敗，則擲回
     */
    private String readStream(InputStream stream) throws IOException {
        // Decodes the stream as UTF-8 and appends up to 1024 chars per read until read returns -1;
        // the whole body is held in memory and the caller closes the stream.
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        for (; ; ) {
            int readSize = reader.read(rawBuffer);
            if (-1 == readSize) {
                break;
            }
            buffer.append(rawBuffer, 0, readSize);
        }
        return buffer.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        // Returning null here leaves errorType at 0, so onPostExecute still shows the
        // connection-failure message for the null result.
        if (null == userId || 0 == userId.length()) {
            // 沒有使用者 ID 時不進行同步
            return null;
        }
        if (null == sessionToken || 0 == sessionToken.length()) {
            return null;
        }

        // params[0] is the URL, params[1] the word list and params[2] the progress value; fewer
        // than three arguments throws ArrayIndexOutOfBoundsException.
        String urlStr = params[0];
        String wListStr = params[1];
        String pListStr = params[2];

        // 準備要 POST 的資料
        String postData = String.format("{\"%s\":\"%s\", \"%s\":\"%s\", \"%s\":%s, \"%s\":\"%s\"",
                "UserID", userId,
                "AppID", "0",
                "progress", ((null == pListStr) ? "\"\"" : pListStr),
                "TimeUpdate", ((null != timeUpdate) ? timeUpdate : "0"));
        // progress and WordList are inserted unquoted, so they must already be JSON text. Example:
        // userId u1, timeUpdate null, params[2] null and params[1] [1,2] give {"UserID":"u1",
        // "AppID":"0", "progress":"", "TimeUpdate":"0", "WordList":[1,2]}, while a null or empty
        // word list just closes the brace.
        if ((null != wListStr) && (wListStr.length() > 0)) {
            postData += String.format(", \"%s\":%s}",
                    "WordList", wListStr);
        } else {
            postData += "}";
        }

        String responseStr = null;

        HttpURLConnection conn = null;
        OutputStream postStream = null;
        InputStream responseStream = null;
        try {
            // POST 開始
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Two minutes of read inactivity or 15 seconds spent connecting raises
            // SocketTimeoutException, reported as errorType 4.
            conn.setReadTimeout(120000);        // 閒置狀態閒置時間
            conn.setConnectTimeout(15000);      // 連線等待時間
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            // The writer is closed before getInputStream so that the request body is complete
            // before the response is read.
            postStream = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(postStream, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            postStream.close();
            // For an HTTP error status getInputStream throws an IOException, so such a reply ends
            // up as errorType 3.
            responseStream = conn.getInputStream();

            // 讀取回應
            errorType = 0;
            responseStr = readStream(responseStream);
        } catch (MalformedURLException e) {
            errorType = 1;
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay ahead
            // of the IOException one or timeouts would be reported as 3.
            errorType = 4;
            e.printStackTrace();
        } catch (IOException e) {
            errorType = 3;
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception, such as a runtime exception, becomes 2.
            errorType = 2;
            e.printStackTrace();
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
            // A failure closing either stream sets errorType to 2, and onPostExecute then shows
            // the connection-failure message instead of processing responseStr.
            try {
                if (null != postStream) {
                    postStream.close();
                }
            } catch (IOException e) {
                errorType = 2;
                e.printStackTrace();
            }
            try {
                if (null != responseStream) {
                    responseStream.close();
                }
            } catch (IOException e) {
                errorType = 2;
                e.printStackTrace();
            }
        }

        return responseStr;
    }

    /**
     * 取消資料同步。
     */
    public void cancel() {
        // Only sets the flag; the running request continues and onPostExecute still runs.
        cancelled = true;
    }

    @Override
    protected void onCancelled(String result) {
        // Dismisses the spinner from onPreExecute; no listener call is made on this path.
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String s) {
        progressDialog.dismiss();

        // Message choice: 1 gives the URL error, 4 the timeout, 3 the IO error; 2, or 0 with a
        // null or empty body, gives the generic connection failure.
        if (0 != errorType || null == s || s.length() <= 0) {
            int res;
            if (1 == errorType) {
                res = R.string.msg_data_sync_url_error;
            } else if (4 == errorType) {
                res = R.string.msg_data_sync_socket_timeout;
            } else if (3 == errorType) {
                res = R.string.msg_data_sync_io_exception;
            } else {
                res = R.string.msg_data_sync_connection_failure;
            }
            AppUtils.showMessage(context, res);
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(s);
        } catch (JSONException e) {
            AppUtils.showMessage(context, R.string.msg_data_sync_json_format_error);
            return;
        }
        try {
            // A nonzero value is shown through the format string, so for example 5 fills its
            // placeholder with 5; a missing or non-numeric "error" key is reported with the
            // word-list message instead.
            int error = json.getInt("error");
            if (0 != error) {
                String msg = String.format(context.getResources().getString(R.string.msg_data_sync_json_error_code),
                        error);
                AppUtils.showMessage(context, msg);
                return;
            }
        } catch (JSONException e) {
            AppUtils.showMessage(context, R.string.msg_data_sync_json_word_list_error);
            return;
        }

        JSONArray jsonWordList;
        // These locals are final because the anonymous OnDoneListener captures them; timeUpdate
        // here shadows the field and holds the server's new value.
        final String timeUpdate;
        final int myBooks, myFinishedBooks, myWords, myFinishedWords;
        final String gept, ceec, toeic;
        try {
            // One missing or mistyped key aborts the whole sync with the word-list message, before
            // any database change.
            jsonWordList = json.getJSONArray("WordList");
            timeUpdate = json.getString("TimeUpdate");
            myBooks = json.getInt("mymebook");
            myFinishedBooks = json.getInt("myfinishedbook");
            myWords = json.getInt("myword");
            myFinishedWords = json.getInt("myfinishedword");
            gept = json.getString("gept");
            ceec = json.getString("ceec");
            toeic = json.getString("toeic");
        } catch (JSONException e) {
            AppUtils.showMessage(context, R.string.msg_data_sync_json_word_list_error);
            return;
        }

        // 已要求取消同步時清除單字資料
        WordDatabase db = WordDatabase.getInstance();
        // Clearing happens before the save task starts, so a cancelled sync writes the returned
        // list into an emptied database.
        if (cancelled) {
            db.deleteAllWords();
        }

        // The success callback fires only from the save task's onDone, never directly from this
        // method.
        if (null != jsonWordList) {
            String message = context.getResources().getString(R.string.msg_data_sync_progressing);
            VocabularySaveTask saveTask;
            saveTask = new VocabularySaveTask(context, message, new VocabularySaveTask.OnDoneListener() {
                @Override
                public void onDone() {
                    if (null != listener) {
                        listener.onSyncSuccess(timeUpdate, myBooks, myFinishedBooks,
                                myWords, myFinishedWords,
                                gept, ceec, toeic);
                    }
                }
            });
            // Runs as a separate task, so this method returns before the words are saved.
            saveTask.execute(jsonWordList);
        }

    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.msg_data_sync_progressing));
        // Back presses cannot dismiss the spinner; only onPostExecute or onCancelled closes it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}
