/*
 * Runs a GetRequestTask behind a spinner dialog that the user cannot cancel. onPreExecute creates
 * and shows the dialog with the given message. The dialog is dismissed on cancellation, or just
 * before the parent's onPostExecute handles the result.
 */
package tw.com.renberio.icrtmebook;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * GET request with a progress dialog showing the given message.
 */
public class HttpGetTask extends GetRequestTask {
    private Context context;
    private ProgressDialog progressDialog;
    private String message;

    /**
     * Adds nothing to GetCallback; it only gives the callback type this name.
     */
    public interface PhoneCheckCallback extends GetRequestTask.GetCallback {
    }

    public HttpGetTask(Context context, PhoneCheckCallback callback, String message) {
        super(context, false, callback);
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onCancelled(String result) {
        // Only the dialog is dismissed; the parent's onCancelled is not called.
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}
