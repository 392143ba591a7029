/*
 * Checks that a subscription purchase the store does not complete leaves the app with no
 * subscription and no license. The test starts the store support, builds MainActivity so the
 * billing helper becomes ready, opens the subscribe screen, clicks the three-month button and
 * waits for a message. It then checks the purchase outcome, the license checks and the bookstore's
 * subscription hint.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @Test
    public void anUnpaidSubscriptionLeavesTheAppUnlicensed() throws Exception {
        Context context = StoreTestSupport.start();
        Robolectric.buildActivity(MainActivity.class).setup();   // sets up the billing helper
        StubServerSupport.await(() -> PurchaseHelper.getInstance().isBillingReady());

        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // Waiting on a condition that already holds still idles the main looper once, so the
        // subscribe screen's posted work runs before its 1-month price is read, and that price
        // stays empty.
        StubServerSupport.await(() -> true);
        assertEquals("", ((TextView) subscribe.findViewById(R.id.tv_1month_price)).getText().toString());

        subscribe.findViewById(R.id.btn_3month).performClick();
        StubServerSupport.await(() -> StoreTestSupport.lastMessage() != null);

        assertTrue(StoreTestSupport.lastMessage().startsWith("Purchase failed: "));
        assertFalse(subscribe.isFinishing());
        assertNull(MainActivity.getSubscriptionId());
        assertFalse(LicenseCheck.isSubLicensed(context));
        assertFalse(LicenseCheck.isLicensed(context));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction()
                .add(android.R.id.content, BookstoreFragment.newInstance(null)).commitNow();
        assertEquals(StoreTestSupport.string(R.string.subscription_none), ((TextView) host.findViewById(R.id.textview_subscription_hint)).getText());
    }
}
