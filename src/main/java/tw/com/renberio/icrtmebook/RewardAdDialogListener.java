/*
 * Dismisses the confirm dialog and shows the activity's preloaded rewarded ad on the host
 * activity, passing itself on so the ad callbacks can reach both activities.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.content.DialogInterface;

class RewardAdDialogListener implements DialogInterface.OnClickListener {
    final ReadingContentActivity contentActivity;
    final Activity hostActivity;

    RewardAdDialogListener(ReadingContentActivity activity, Activity host) {
        super();
        contentActivity = activity;
        hostActivity = host;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        RewardedAdListener adCallback = new RewardedAdListener(this);
        // The pressed button index is ignored, so any dialog button shows the ad.
        contentActivity.rewardedAd.show(hostActivity, adCallback);
    }
}
