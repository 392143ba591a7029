// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads): the reward a watched ad earns.
package com.google.android.gms.ads.rewarded;

/**
 * Only getAmount(); the library's RewardItem also has getType().
 */
public interface RewardItem {
    int getAmount();
}
