/*
 * Checks that MyFirebaseMessagingService stores a notification push as one new message and posts
 * it as one notification, while a data-only push with a null notification adds neither. The
 * service is built through Robolectric's service controller, and the result is read back through a
 * MessageStore and the shadow NotificationManager.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void aPushIsStoredAsANewMessageAndShownAsANotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(new HashMap<String, String>(),
                new RemoteMessage.Notification("ICRT meBook", "New drama episodes are in the store")));
        // a data-only push is not shown
        service.onMessageReceived(new RemoteMessage(new HashMap<String, String>(), null));

        Context context = RuntimeEnvironment.getApplication();
        // A separate MessageStore is opened on the same application context to read what the
        // service stored; it is closed before the asserts.
        MessageStore store = new MessageStore(context);
        store.open();
        ArrayList<SentenceState> messages = store.getMessages();
        boolean hasNew = store.hasNewMessages();
        store.close();
        // One message, not two, shows that the data-only push was not stored.
        assertEquals(1, messages.size());
        assertEquals("New drama episodes are in the store", messages.get(0).sentence);
        assertEquals(true, hasNew);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification shows that the data-only push was not posted either.
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("ICRT meBook", shadowOf(shown).getContentTitle());
        assertEquals("New drama episodes are in the store", shadowOf(shown).getContentText());
    }
}
