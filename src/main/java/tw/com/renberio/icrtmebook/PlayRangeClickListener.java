/*
 * Opens the play-range picker when the activity's play button is tapped. A dialog lists the range
 * choices and hands the tapped index to a PlayRangeItemListener. That listener keeps this object
 * so it can reach the activity, and the button whose icon it redraws.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import com.ralvotra.icrt.test1.R;

class PlayRangeClickListener implements View.OnClickListener {
    final VocUnitActivity activity;
    final ImageButton button;

    PlayRangeClickListener(VocUnitActivity activity, ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // prompt for range choice
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.select_play_range);
        b.setItems(R.array.unit_play_range, new PlayRangeItemListener(this));
        AlertDialog d = b.create();
        d.show();
    }
}
