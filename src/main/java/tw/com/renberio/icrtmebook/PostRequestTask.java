/*
 * Sends one HTTP POST with a UTF-8 text body off the UI thread and passes the reply text to a
 * callback. onPreExecute always shows a non-cancelable spinner with the caller's message,
 * doInBackground writes params[1] to the URL in params[0] and reads the reply only for code 200,
 * and onPostExecute dismisses the spinner and calls onSuccess only for status 0 with a non-empty
 * body. The status field carries the outcome from the worker thread to the UI step.
 */
package tw.com.renberio.icrtmebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PostRequestTask extends AsyncTask<String, Integer, String> {
    private int status = 0; //0: success, 1: MalformedURLException, 2: Exception, 3: response code is not 200
    private Context context;
    private ProgressDialog progressDialog;
    private PostCallback callback;
    /**
     * Text shown in the progress dialog; it is not sent with the request.
     */
    private String message;

    public interface PostCallback {
        public void onSuccess(String response);
        public void onFailure();
    }

    public PostRequestTask(Context context, PostCallback callback, String message) {
        this.context = context;
        this.callback = callback;
        this.message = message;
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    private String readStream(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        while (true) {
            int readSize = reader.read(rawBuffer);
            if (-1 == readSize) {
                break;
            } else {
                buffer.append(rawBuffer,0, readSize);
            }
        }
        return buffer.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream is = null;
        HttpURLConnection urlc = null;
        OutputStream os = null;
        BufferedWriter writer = null;
        String responseText = null;
        String totalUrl = null;
        String postData = null;
        try {
            totalUrl = params[0];
            // Both parameters are required; a missing one throws before any connection is opened,
            // and a null postData makes writer.write throw, both ending as status 2.
            postData = params[1];
            
            URL url = new URL(totalUrl);
            urlc = (HttpURLConnection)url.openConnection();
            urlc.setReadTimeout(10000);
            urlc.setConnectTimeout(15000);
            urlc.setRequestMethod("POST");
            urlc.setDoInput(true);
            urlc.setDoOutput(true);

            urlc.connect();

            // The body is written and the writer closed before getResponseCode, which completes
            // the request; no Content-Type header is set here, so the server only sees the bytes.
            os = urlc.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            // Any code other than exactly 200, including other 2xx codes, stops here with status
            // 3; the early return still runs the finally block, and since is stays null nothing is
            // closed there.
            if (HttpURLConnection.HTTP_OK == urlc.getResponseCode()) {
                is = urlc.getInputStream();
            } else {
                status = 3;
                return null;
            }

            status = 0;
            responseText = readStream(is);
        } catch (MalformedURLException ex1) {
            status = 1;
            ex1.printStackTrace();
        } catch (Exception ex) {
            status = 2;
            ex.printStackTrace();
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    status = 2;
                    ex.printStackTrace();
                }
            }
        }
        return responseText;
    }

    @Override
    protected void onCancelled(String result) {
        // onPreExecute always creates the dialog before the task can be cancelled or finish, so it
        // is dismissed without a null check.
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        // A 200 reply with a zero-length body still goes to onFailure, as does a null result from
        // any error path.
        if (0 == status && null != result && result.length() != 0) {
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // Not cancelable, so the spinner stays until onPostExecute or onCancelled dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}
