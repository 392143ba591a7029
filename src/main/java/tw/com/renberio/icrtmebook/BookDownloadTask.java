package tw.com.renberio.icrtmebook;

import android.os.Handler;

class BookDownloadTask implements Runnable {
    final BookListFragment.BookAdapter adapter;
    final String bookId;
    final Handler handler;

    BookDownloadTask(BookListFragment.BookAdapter adapter, String bookId, Handler handler) {
        this.adapter = adapter;
        this.bookId = bookId;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (BookListFragment.access$1500(adapter.fragment, bookId, new DownloadProgressListener(this))) {
            handler.post(new HideProgressBarTask(this));
        }
    }
}
