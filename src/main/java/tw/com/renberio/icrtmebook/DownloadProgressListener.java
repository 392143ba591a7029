/*
 * Forwards unzip callbacks to the download task's handler as Runnables. Progress-bar changes then
 * run on that handler's thread rather than on the caller's thread.
 */
package tw.com.renberio.icrtmebook;

class DownloadProgressListener implements BookshelfFragment.UnzipListener {
    final BookDownloadTask downloadTask;

    DownloadProgressListener(BookDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void onUnzipStart() {
        downloadTask.handler.post(new ShowProgressBarTask(this));
    }

    @Override
    public void onUnzipProgress(int progress) {
        downloadTask.handler.post(new UpdateProgressBarTask(this, progress));
    }

    @Override
    public void onUnzipFinish() {

    }
}
