/*
 * Loads a rewarded ad through RewardedAdHelper with the ad unit ID from resources and checks that
 * the listener gets onAdFailed with AdRequest.ERROR_CODE_NO_FILL, never onAdLoaded, and that the
 * returned ad is not loaded.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ralvotra.icrt.test1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Test
    public void aRewardedAdThatLoadsNothingIsReportedAsFailed() {
        Context context = RuntimeEnvironment.getApplication();
        // One-element arrays hold the results because the anonymous listener can only capture
        // effectively final locals; -1 marks that no failure has arrived.
        final int[] failure = {-1};
        final boolean[] loaded = {false};
        RewardedAd ad = RewardedAdHelper.loadRewardedAd(context, context.getString(R.string.icrt_rewarded_ad_id),
                new RewardedAdHelper.RewardedAdListener() {
                    @Override
                    public void onAdLoaded(Context context) {
                        loaded[0] = true;
                    }

                    @Override
                    public void onAdFailed(Context context, int errorCode) {
                        failure[0] = errorCode;
                    }
                });
        // Idling the main looper delivers the listener callbacks before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AdRequest.ERROR_CODE_NO_FILL, failure[0]);
        assertFalse(loaded[0]);
        assertFalse(ad.isLoaded());
    }
}
