// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads): ad events, each a no-op unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
