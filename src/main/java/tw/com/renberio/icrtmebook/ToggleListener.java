/*
 * Callback contract delivering a boolean result and a separate finish notification.
 */
package tw.com.renberio.icrtmebook;

public interface ToggleListener {
    void onFinish();

    void onResult(boolean result);
}
