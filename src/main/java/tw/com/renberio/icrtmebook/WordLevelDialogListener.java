/*
 * Applies a word-level choice from the dialog. Item index 0 to 4 becomes the activity's
 * scrollPosition and sets a matching button background. Highlights are then refreshed, the choice
 * is saved to preferences and the content is shown again. Choosing the level that is already
 * active returns early, with no refresh, save or explicit dismiss.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralvotra.icrt.test1.R;

class WordLevelDialogListener implements DialogInterface.OnClickListener {
    final WordLevelButtonListener buttonListener;

    WordLevelDialogListener(WordLevelButtonListener listener) {
        super();
        buttonListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Each branch maps index n to scrollPosition n and a drawable: 0 freq, 1 gept, 2 ceec, 3
        // toeic, 4 member.
        if (0 == i) {
            if (0 == buttonListener.activity.scrollPosition) {
                return;
            } else {
                buttonListener.activity.scrollPosition = 0;
                buttonListener.button.setBackgroundResource(R.drawable.level_bt_freq);
            }
        } else if (1 == i) {
            if (1 == buttonListener.activity.scrollPosition) {
                return;
            } else {
                buttonListener.activity.scrollPosition = 1;
                buttonListener.button.setBackgroundResource(R.drawable.level_bt_gept);
            }
        } else if (2 == i) {
            if (2 == buttonListener.activity.scrollPosition) {
                return;
            } else {
                buttonListener.activity.scrollPosition = 2;
                buttonListener.button.setBackgroundResource(R.drawable.level_bt_ceec);
            }
        } else if (3 == i) {
            if (3 == buttonListener.activity.scrollPosition) {
                return;
            } else {
                buttonListener.activity.scrollPosition = 3;
                buttonListener.button.setBackgroundResource(R.drawable.level_bt_toeic);
            }
        } else if (4 == i) {
            if (4 == buttonListener.activity.scrollPosition) {
                return;
            } else {
                buttonListener.activity.scrollPosition = 4;
                buttonListener.button.setBackgroundResource(R.drawable.level_bt_member);
            }
        }

        // An index above 4 matches no branch, so scrollPosition stays unchanged but the refresh,
        // save and redisplay still run.
        buttonListener.activity.refreshWordHighlight();

        SharedPreferences preferences = buttonListener.activity.getSharedPreferences("ReadingContentActivity",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        // The level is stored under LastWordLevelType in the ReadingContentActivity preferences
        // file. apply updates memory at once and writes to disk in the background.
        prefsEditor.putInt("LastWordLevelType", buttonListener.activity.scrollPosition);
        prefsEditor.apply();

        // The content is redisplayed only after the new level is set and stored.
        buttonListener.activity.showContent();
        dialogInterface.dismiss();
    }
}
