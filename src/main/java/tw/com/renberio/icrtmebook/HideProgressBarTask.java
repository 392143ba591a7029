/*
 * Final UI step after a download returns true. It hides the book's progress bar, calls access$1000
 * with the book id and true, then refreshes the bookshelf list if its adapter exists.
 */
package tw.com.renberio.icrtmebook;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressBarTask implements Runnable {

    final BookDownloadTask downloadTask;

    HideProgressBarTask(BookDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void run() {
        final ProgressBar pb = (ProgressBar) downloadTask.adapter.downloadBars
                .get(downloadTask.bookId);
        if (pb != null) {
            // INVISIBLE rather than GONE keeps the bar's layout space, so the row does not shift
            // when the bar disappears.
            pb.setVisibility(View.INVISIBLE);
        }
        BookshelfFragment.access$1000(downloadTask.adapter.fragment, downloadTask.bookId, true);
        if (downloadTask.adapter.fragment.bookAdapter != null) {
            downloadTask.adapter.fragment.bookAdapter.notifyDataSetChanged();
        }
    }

}
