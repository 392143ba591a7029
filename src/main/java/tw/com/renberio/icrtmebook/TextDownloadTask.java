/*
 * Downloads a URL's body as UTF-8 text on a background thread while a cancelable spinner dialog is
 * shown, then hands the text to a TextDownloadCallback. onPreExecute creates and shows the dialog,
 * and doInBackground performs a GET and records a result code. Either onPostExecute or onCancelled
 * then dismisses the dialog. onPostExecute calls onTextLoaded only for code 0 with non-empty text,
 * and onTextError otherwise.
 */
package tw.com.renberio.icrtmebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralvotra.icrt.test1.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TextDownloadTask extends AsyncTask<String, Integer, String> {

    public interface TextDownloadCallback {
        void onTextLoaded(String string);
        void onTextError();
    }

    private ProgressDialog progressDialog;
    /**
     * Set in doInBackground and read in onPostExecute, where any nonzero value leads to
     * onTextError.
     */
    private int resultCode = 0; //0: success, 1: malformed URL, 2: other error
    private Context context;
    private TextDownloadCallback callback = null;

    public TextDownloadTask(Context context, TextDownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Reads to end of stream in 1024-char chunks, appending only the count actually read on each
     * pass.
     */
    private String readStream(InputStream inputStream)
            throws IOException {
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        int readSize;
        while ( (readSize = reader.read( rawBuffer )) != -1) {
            buffer.append( rawBuffer, 0, readSize );
        }
        return buffer.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String content = null;

        // Only the first parameter is used; further URLs are ignored.
        String url = params[0]; // Takes the first param
        try {
            URL jsonUrl = new URL(url);
            connection = (HttpURLConnection) jsonUrl.openConnection();
            // Timeouts are in milliseconds: 15 s to connect, 10 s between reads.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            // The status is not compared here; for error statuses getInputStream throws, and the
            // generic catch sets code 2.
            connection.getResponseCode();
            inputStream = connection.getInputStream();
            resultCode = 0;
            content = readStream(inputStream);
        } catch (MalformedURLException e) {
            resultCode = 1;
            e.printStackTrace();
        } catch (Exception e) {
            resultCode = 2;
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // A close failure marks the whole result as an error even when the text was
                    // fully read, so onPostExecute then calls onTextError.
                    resultCode = 2;
                    e.printStackTrace();
                }
            }
        }

        return content;
    }

    @Override
    protected void onCancelled(String s) {
        // Cancellation only dismisses the dialog; neither callback method runs.
        progressDialog.dismiss();
    }

    @Override
    // result is the return value of doInBackground()
    protected void onPostExecute(String result) {
        progressDialog.dismiss();

        if (resultCode == 0 && result != null && result.length() != 0) {
            if (null != callback) {
                callback.onTextLoaded(result);
            }
        } else {
            if (null != callback) {
                callback.onTextError();
            }
        }

    }


    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.store_loading));
        // Cancelling the dialog closes it but does not by itself cancel the task.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}
