// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads).
// No ad network here: a load reports no fill, the ad is never loaded, and show()
// reports "not ready" to the callback, as the real one does for an unloaded ad.
// Callbacks arrive later on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both arguments are ignored; the real ad is tied to the given ad unit.
     */
    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_NOT_READY);
            }
        });
    }
}
