/*
 * Applies one unzip progress value to the book's bar, found by book id. If no bar is registered
 * for that id, the update is dropped.
 */
package tw.com.renberio.icrtmebook;

import android.view.View;
import android.widget.ProgressBar;

class UpdateProgressBarTask implements Runnable {

    final DownloadProgressListener listener;

    final int progress;

    UpdateProgressBarTask(DownloadProgressListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        final ProgressBar pb = (ProgressBar) listener.downloadTask.adapter.downloadBars
                .get(listener.downloadTask.bookId);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
            // ProgressBar clamps the value to the range 0 to max, and ShowProgressBarTask sets max
            // to 100.
            pb.setProgress(progress);
        }

    }
}
