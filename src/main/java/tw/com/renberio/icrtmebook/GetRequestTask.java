/*
 * Runs one HTTP GET off the UI thread and hands the response body to a callback on the UI thread.
 * onPreExecute may show a cancelable spinner, doInBackground fetches the URL passed as the first
 * parameter and records an outcome code in status, and onPostExecute dismisses the spinner and
 * chooses onSuccess or onFailure from that code. The status field is the only link between the
 * background and UI steps, so every path through doInBackground must set it before returning.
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

public class GetRequestTask extends AsyncTask<String, Integer, String> {
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns; it starts at 0, so the task counts as successful unless a catch
     * block changes it.
     */
    private int status = 0; //0: success, 1: MalformedURLException, 2: Exception
    private Context context;
    private ProgressDialog progressDialog;
    private GetCallback callback;
    /**
     * When false, onPreExecute leaves progressDialog null, which is why both completion methods
     * check it before dismissing.
     */
    private boolean showProgress;

    public interface GetCallback {
        public void onSuccess(String response);
        public void onFailure();
    }

    public GetRequestTask(Context context, boolean showProgress, GetCallback callback) {
        this.context = context;
        this.callback = callback;
        this.showProgress = showProgress;
    }

    /**
     * Read http input stream
     */
    private String readStream(InputStream is) throws IOException {
        String output = "";
        Reader reader = new InputStreamReader(is, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        while (true) {
            // read blocks until at least one char is available or returns -1 at end of stream;
            // appending only the first readSize chars keeps old buffer contents from a longer
            // earlier read out of the text.
            int readSize = reader.read(rawBuffer);
            if (-1 == readSize) {
                break;
            } else {
                buffer.append(rawBuffer,0, readSize);
            }
        }
        output = buffer.toString();
        return output;
    }

    /**
     * Performs the GET request and returns the response body.
     */
    @Override
    protected String doInBackground(String... params) {
        InputStream is = null;
        HttpURLConnection urlc = null;
        String responseText = null;
        String totalUrl = null;
        try {
            // Only params[0] is used; executing with no arguments throws here and is caught below
            // as status 2.
            totalUrl = params[0];
            URL url = new URL(totalUrl);
            // open connection
            urlc = (HttpURLConnection)url.openConnection();
            urlc.setReadTimeout(10000);
            urlc.setConnectTimeout(15000);
            urlc.setRequestMethod("GET");
            urlc.setDoInput(true);
            urlc.connect();

            // get response data
            urlc.getResponseCode();
            is = urlc.getInputStream();

            // Set to 0 before reading, so an IOException inside readStream still overwrites it
            // with 2 in the catch below.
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
                    // A failed close turns a fetch that already produced responseText into a
                    // failure, so the caller gets onFailure.
                    status = 2;
                    ex.printStackTrace();
                }
            }
        }
        return responseText;
    }

    @Override
    protected void onCancelled(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Success depends only on status, so a zero-length body is still passed to onSuccess; an
        // HTTP error reply arrives here as status 2 because getInputStream throws for error codes.
        if (0 == status) {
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
        if (!showProgress) {
            progressDialog = null;
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_please_wait));
        // Cancelling the dialog with the back key only hides it; the request keeps running and
        // still reports through onPostExecute.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}
