/*
 * Handles rewarded-ad callbacks and reaches both activities through the RewardAdDialogListener
 * that created it. When the user earns a reward, it builds an expiry timestamp, passes it to
 * MainActivity.onSubscriptionMessage and shows a confirmation. On close, it loads a fresh ad if
 * hasValidReward holds and otherwise calls getGroup(1). If the ad fails to show, it only displays
 * a message.
 */
package tw.com.renberio.icrtmebook;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.ralvotra.icrt.test1.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class RewardedAdListener extends RewardedAdCallback {
    final RewardAdDialogListener rewardListener;

    RewardedAdListener(RewardAdDialogListener listener) {
        super();
        rewardListener = listener;
    }

    @Override
    public void onRewardedAdClosed() {
        if (rewardListener.contentActivity.hasValidReward()) {
            rewardListener.contentActivity.rewardedAd =
                    RewardedAdHelper.loadRewardedAd(rewardListener.hostActivity,
                            rewardListener.contentActivity.getString(R.string.icrt_rewarded_ad_id), null);
        } else {
            rewardListener.contentActivity.getGroup(1);
        }
    }

    @Override
    public void onRewardedAdFailedToShow(int errorCode) {
        AppUtils.showMessage(rewardListener.hostActivity, R.string.msg_fail_to_show_rewarded_ad);
    }

    @Override
    public void onUserEarnedReward(RewardItem item) {
        int expiredDays = item.getAmount();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // The reward amount is added as minutes, so an amount of 30 at 10:45:00 gives 11:15:00
        // local time.
        calendar.add(Calendar.MINUTE, expiredDays);
        // Builds a 14-digit yyyyMMddHHmmss stamp. Calendar.MONTH is zero-based, hence the +1, so
        // March is written as 03.
        String formattedString = String.format(Locale.getDefault(), "%4d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        MainActivity.onSubscriptionMessage(rewardListener.hostActivity, formattedString);

        AppUtils.showMessage(rewardListener.hostActivity, R.string.icrt_rewarded_ad_done);
    }
}
