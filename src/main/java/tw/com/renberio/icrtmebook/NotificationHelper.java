/*
 * Stores an incoming message in MessageStore with the current date-time, then posts it as a
 * notification. The notification id is the stored row id, so each stored message gets its own
 * notification. On Android 8 and later the messages channel is registered before posting. Tapping
 * the notification opens the app's launch activity.
 */
package tw.com.renberio.icrtmebook;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralvotra.icrt.test1.R;

/**
 * 推播訊息: 存入訊息資料庫, 並顯示在通知列
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "messages";
    private Context context;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a new helper on each call; nothing is shared between calls.
     */
    public static NotificationHelper getInstance(Context context) {
        return new NotificationHelper(context);
    }

    public void showNotification(String title, String message) {
        // 存入訊息資料庫
        MessageStore store = new MessageStore(context);
        store.open();
        // The store is opened and closed around this one insert, and the returned id becomes the
        // notification id.
        long id = store.addMessage(message, AppUtils.getCurrentDateTime());
        store.close();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists has no effect, so this can run on every call.
            manager.createNotificationChannel(channel);
        }

        // 點選通知時開啟程式
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        if (intent != null) {
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with request
            // code 0; FLAG_IMMUTABLE keeps receivers from changing it.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The cast keeps the low 32 bits of the row id.
        manager.notify((int) id, builder.build());
    }
}
