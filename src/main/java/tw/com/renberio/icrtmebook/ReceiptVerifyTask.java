/*
 * Posts a text body to a URL on a background thread, optionally showing a cancelable spinner
 * dialog meanwhile, and reports the reply to a ReceiptCallback on the UI thread. The caller passes
 * the URL and the body as the first two execute arguments. doInBackground records an outcome code
 * in resultCode, and onPostExecute reads it to choose between onSuccess with the response text and
 * onFailure.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReceiptVerifyTask extends AsyncTask<String, Integer, String> {
    
    public interface ReceiptCallback {
        void onSuccess(String result);
        void onFailure();
    }
    
    private Context context;
    private ReceiptCallback callback;
    /**
     * Outcome of the request: 0 means the response was read, 1 a malformed URL, 2 any other
     * failure. It is set on the worker thread and read in onPostExecute.
     */
    private int resultCode = 0;
    private ProgressDialog progressDialog;
    private boolean showProgress;
    
    public ReceiptVerifyTask(Context context, boolean showProgress, ReceiptCallback callback) {
        this.context = context;
        this.callback = callback;
        this.showProgress = showProgress;
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-char chunks until read returns -1; an empty body
     * yields an empty string, not null.
     */
    private String readStream(InputStream stream) throws IOException {
        int n = 0;
        char[] buffer = new char[1024];
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        StringBuilder out = new StringBuilder();
        while (-1 != (n = reader.read(buffer))) out.append(buffer, 0, n);
        return out.toString();
    }
    
    @Override
    protected String doInBackground(String... strings) {
        String urlString = strings[0];
        String data = strings[1];
        
        String result = null;
        
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            
            connection.connect();
    
            OutputStream atOutput = connection.getOutputStream();
            
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(atOutput, "UTF-8"));
            
            writer.write(data);
            writer.flush();
            writer.close();
            atOutput.close();
            
            // Any status code is accepted here; for an error status getInputStream throws, which
            // lands in the generic catch with resultCode 2.
            connection.getResponseCode();
            inputStream = connection.getInputStream();
            
            resultCode = 0;
            result = readStream(inputStream);
            
        } catch (MalformedURLException e) {
            resultCode = 1;
            e.printStackTrace();
        } catch (Exception e) {
            resultCode = 2;
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
            // A failure closing the stream sets resultCode to 2 even after the body was read, so
            // the caller then gets onFailure instead of the text.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                resultCode = 2;
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    @Override
    protected void onCancelled(String s) {
        // Cancellation only dismisses the dialog; neither callback method is called.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    @Override
    protected void onPreExecute() {
        
        if (!showProgress) {
            progressDialog = null;
            return;
        }
    
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_verifying_subscription_receipt));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
        
    }
    
    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        
        // Only resultCode decides the branch: on failure any text already read is dropped, and
        // onFailure receives no details.
        if (resultCode != 0) {
            if (callback != null) {
                callback.onFailure();
            }
        } else {
            if (callback != null) {
                callback.onSuccess(result);
            }
        }
        
    }
}
