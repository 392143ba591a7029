/*
 * Feeds saved subscriptions to LicenseCheck and checks its two answers, isLicensed and
 * isSubLicensed. Each test writes its state through MainActivity's static savers into the
 * application's storage. tearDown saves an empty subscription so the next test starts unlicensed.
 * All times are taken relative to the moment the test object is built, in steps of a day.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LicenseCheck reads the subscription that MainActivity keeps: which SKU, until when, and the app's last time. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
    /**
     * These are used only as values to save; the tests compare LicenseCheck's answers for the two
     * SKUs.
     */
    private static final String ICRT = "com.ralvotra.icrt.test1.4719180195623";
    private static final String SUB03 = "com.ralvotra.icrt.test1.sub03.4719180234797";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    @After
    public void tearDown() {
        MainActivity.saveSubscription(context, null, 0, 0, false);
    }

    @Test
    public void nothingIsLicensedWithoutASubscription() {
        assertFalse(LicenseCheck.isLicensed(context));
        assertFalse(LicenseCheck.isSubLicensed(context));
    }

    @Test
    public void aRunningSubscriptionLicensesEverything() {
        MainActivity.saveSubscription(context, SUB03, now + DAY, now, true);
        MainActivity.saveAppTime(context, now);

        assertTrue(LicenseCheck.isSubLicensed(context));
        assertTrue(LicenseCheck.isLicensed(context));
    }

    @Test
    public void theIcrtLicenceIsNoSubscription() {
        MainActivity.saveSubscription(context, ICRT, now + DAY, now, false);

        // This SKU licenses the app but does not count as a subscription.
        assertTrue(LicenseCheck.isLicensed(context));
        assertFalse(LicenseCheck.isSubLicensed(context));
    }

    @Test
    public void anExpiredSubscriptionOrAClockSetBackLicensesNothing() {
        // With the expiry a day in the past, neither check licenses anything.
        MainActivity.saveSubscription(context, SUB03, now - DAY, now - 2 * DAY, true);
        assertFalse(LicenseCheck.isSubLicensed(context));
        assertFalse(LicenseCheck.isLicensed(context));

        // the app saw a later time than the expiry: the device clock was turned back
        MainActivity.saveSubscription(context, SUB03, now + DAY, now, true);
        // The expiry is again a day ahead, but the saved app time is two days ahead, which is
        // later than the expiry, so the subscription no longer counts.
        MainActivity.saveAppTime(context, now + 2 * DAY);
        assertFalse(LicenseCheck.isSubLicensed(context));
    }
}
