/*
 * Shows a non-cancelable full-screen progress dialog while a DownloadTask fetches one zip file for
 * the id given to newInstance. The outcome is reported to a DownloadDialogListener. onCreateDialog
 * reads the id and message from the arguments, builds the dialog, and formats the download URL
 * from two string resources. It then starts the task writing to "<storage path>/<id>.zip". Each of
 * the task's three outcomes dismisses the dialog before notifying the listener. The cancel button
 * only asks the task to cancel and leaves dismissal to the task's callbacks.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.Locale;

import tw.com.renberio.mebookv3.StorageHelper;

// This fragment shows dialog windows
public class DownloadDialogFragment extends DialogFragment {

    // listener for file downloading
    private DownloadDialogListener listener = null;

    /**
     * Filled from the arguments in onCreateDialog and passed back in every listener callback to
     * identify the download.
     */
    private String renberioId = null;
    private String dialogMessage = null;
    private ProgressBar progressBar = null;

    public interface DownloadDialogListener {
        void onDownloadFailed(String id);
        void onDownloadSucceeded(String id);
        void onDownloadCancelled(String id);
    }

    /**
     * The id and message go into the argument bundle; the listener is kept only on this instance,
     * not in the arguments.
     */
    public static DownloadDialogFragment newInstance(String renberioId, String message,
                                                   DownloadDialogListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("RenberioID", renberioId);
        bundle.putString("DialogMessage", message);

        DownloadDialogFragment fragment = new DownloadDialogFragment();
        fragment.setListener(listener);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(DownloadDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        Bundle bundle = getArguments();
        if (bundle != null) {
            renberioId = bundle.getString("RenberioID");
            dialogMessage = bundle.getString("DialogMessage");
        }

        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);

        // The progress bar and the message text are looked up in this layout.
        RelativeLayout custom_title = (RelativeLayout)inflater.inflate(R.layout.layout_progress_dialog, null);
        // Back presses and outside touches cannot close it; the dialog ends only through the task
        // callbacks.
        builder.setCancelable(false);
        builder.setView(custom_title);
        dialog = builder.create();

        if (null != custom_title) {
            progressBar = custom_title.findViewById(R.id.progress_downloading);
            TextView textview = custom_title.findViewById(R.id.textview_message);
            if (null != textview) {
                textview.setText(dialogMessage);
            }
        }

        // Download renberio zip file
        if (dialog != null) {
            String domainName = getResources().getString(R.string.renberio_domain_name);
            String urlFormat = getResources().getString(R.string.url_download_renberio_file);
            // The URL format resource is filled with the domain name first and the id second.
            String url = String.format(Locale.getDefault(), urlFormat, domainName, renberioId);
            String renberioZipFile = String.format(Locale.getDefault(), "%s/%s.zip",
                    StorageHelper.getStoragePath(activity), renberioId);

            // The progress bar handed to the task may be null if the layout lacks that view.
            final DownloadTask downloadTask = new DownloadTask( activity, renberioId, progressBar, new DownloadTask.DownloadListener() {
                @Override
                public void onDownloadSucceeded(DownloadTask task) {
                    dismiss();
                    if (null != listener) {
                        listener.onDownloadSucceeded(renberioId);
                    }
                }

                @Override
                public void onDownloadFailed(DownloadTask task) {
                    dismiss();
                    if (null != listener) {
                        listener.onDownloadFailed(renberioId);
                    }
                }

                @Override
                public void onDownloadCancelled(DownloadTask task) {
                    dismiss();
                    if (null != listener) {
                        listener.onDownloadCancelled(renberioId);
                    }
                }
            });
            // The task is started while the dialog is still being built, before it appears on
            // screen.
            downloadTask.execute(url, renberioZipFile);

            if (null != custom_title) {
                ImageButton view = custom_title.findViewById(R.id.bt_cancel);
                if (null != view) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only requests cancellation; the dialog is closed by the task's
                            // callbacks, not here.
                            downloadTask.cancel( true );
                        }
                    });
                }
            }
        }

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // requestFeature must run before the window gets its content, which is why it happens
            // here, before the dialog is shown.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }
}
