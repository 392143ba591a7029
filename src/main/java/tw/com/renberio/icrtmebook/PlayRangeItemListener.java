/*
 * Applies the range picked in the play-range dialog. It maps the item index to the activity's
 * playRange code and saves it under "PlayRange". Then it redraws the button icon, rebuilds the
 * visible word list and refreshes the list view before dismissing the dialog.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class PlayRangeItemListener implements DialogInterface.OnClickListener {
    final PlayRangeClickListener clickListener;

    PlayRangeItemListener(PlayRangeClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        // set play range
        if (1 == index) {
            // level 0 to 6
            clickListener.activity.playRange = -2;
        } else if (index >= 2) {
            // Index 2 onward selects one level, so index 2 gives level 0 and index 9 gives level
            // 7.
            clickListener.activity.playRange = index -2;
        } else {
            // Index 0 (and any negative index) selects all words, coded as -1.
            clickListener.activity.playRange = -1;
        }
        // save the range to shared preferences
		SharedPreferences prefs = clickListener.activity.getSharedPreferences(
			"VocUnitActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PlayRange", clickListener.activity.playRange);
		// Saved in the same preferences file and key that VocUnitActivity.onCreate reads at
		// startup; the visible words must then be rebuilt before the adapter is notified, since
		// the adapter reads that list.
		editor.apply();

        // update icon
        clickListener.activity.updatePlayRangeIcon(clickListener.button);
        // update visible words
        clickListener.activity.refreshVisibleWords();
        // update word list
        clickListener.activity.adapter.notifyDataSetChanged();
        // end dialog
        dialog.dismiss();
    }
}
