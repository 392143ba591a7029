/*
 * Opens a list dialog of word-level types when the level button is clicked. The item list depends
 * on whether the activity's content has loaded, and the selection is handled by
 * WordLevelDialogListener, which updates this same button.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import com.ralvotra.icrt.test1.R;

class WordLevelButtonListener implements View.OnClickListener {
    final ReadingContentActivity activity;
    final ImageButton button;

    WordLevelButtonListener(ReadingContentActivity activity, ImageButton button) {
        super();
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.word_level_select_type);
        // The chosen item's index is what WordLevelDialogListener maps to a level type.
        dialogBuilder.setItems(activity.contentLoaded ? R.array.word_level_types2 : R.array.word_level_types,
                new WordLevelDialogListener(this));
        dialogBuilder.create().show();
    }
}
