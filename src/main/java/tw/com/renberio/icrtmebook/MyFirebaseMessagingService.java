/*
 * Receives Firebase Cloud Messaging pushes and, when a message carries a notification payload,
 * passes its title and body to the shared NotificationHelper for display.
 */
package tw.com.renberio.icrtmebook;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        remoteMessage.getData().size();
        // getNotification() is null for data-only messages, so only messages with a notification
        // block produce a visible notification.
        if (remoteMessage.getNotification() != null) {
            // 是通知
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            NotificationHelper helper = NotificationHelper.getInstance(getApplicationContext());
            helper.showNotification(title, message);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }
}
