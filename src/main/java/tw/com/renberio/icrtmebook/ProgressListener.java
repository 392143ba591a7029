/*
 * Callback contract receiving percentage progress updates and a completion notification.
 */
package tw.com.renberio.icrtmebook;

public interface ProgressListener {
    void onProgress(int percentage);

    void onComplete();
}
