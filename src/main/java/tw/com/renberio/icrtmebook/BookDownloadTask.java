/*
 * Runs one book download through BookshelfFragment.access$1500, passing a listener that routes
 * unzip progress to the handler. The task that hides the bar is posted only when that call returns
 * true.
 */
package tw.com.renberio.icrtmebook;

import android.os.Handler;

class BookDownloadTask implements Runnable {
    final BookshelfFragment.BookAdapter adapter;
    final String bookId;
    final Handler handler;

    BookDownloadTask(BookshelfFragment.BookAdapter adapter, String bookId, Handler handler) {
        this.adapter = adapter;
        this.bookId = bookId;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (BookshelfFragment.access$1500(adapter.fragment, bookId, new DownloadProgressListener(this))) {
            handler.post(new HideProgressBarTask(this));
        }
    }
}
