/*
 * Starts loading a Google Mobile Ads rewarded ad for the given ad unit and relays the load
 * outcome, with the same context, to an optional listener. The ad is returned at once while
 * loading continues in the background, so it is not ready to show until onAdLoaded fires. A failed
 * load passes the SDK's integer error code through unchanged.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdHelper {
    public interface RewardedAdListener {
        public void onAdLoaded(Context context);
        public void onAdFailed(Context context, int errorCode);
    }

    static public RewardedAd loadRewardedAd(Context context, String mediaId, final RewardedAdListener listener) {
        RewardedAd ad = new RewardedAd(context, mediaId);

        // The callback captures context and listener; with a null listener the outcome is only
        // logged.
        RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Log.w("RewardedAdHelper", "Rewarded ad is loaded.");
                if (listener != null) {
                    listener.onAdLoaded(context);
                }   
            }
            
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Log.w("RewardedAdHelper", "Fail to load rewarded ad.");
                if (listener != null) {
                    listener.onAdFailed(context, errorCode);
                }
            }
        };

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice ("YOUR_TEST_DEVICE_ID");
        AdRequest request = builder.build();
        ad.loadAd(request, callback);
        return ad;
    }
}
