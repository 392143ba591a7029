/*
 * Shows the book's progress bar when unzipping starts, looking it up by book id in the adapter's
 * downloadBars map.
 */
package tw.com.renberio.icrtmebook;

import android.view.View;
import android.widget.ProgressBar;

class ShowProgressBarTask implements Runnable {

    final DownloadProgressListener listener;

    ShowProgressBarTask(DownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final ProgressBar pb = (ProgressBar) listener.downloadTask.adapter.downloadBars
                .get(listener.downloadTask.bookId);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
            // Later setProgress values are measured against this maximum, so a value of 42 fills
            // 42 of 100 steps.
            pb.setMax(100);
        }

    }
}
