/*
 * A dialog that lets the user choose a sleep-learning time of 15 to 60 minutes and start learning.
 * It starts from the "SleepTimeKey" argument and reports each choice, and the start button press,
 * to a listener set through setListener.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvotra.icrt.test1.R;

public class SleepTimeDialog extends DialogFragment {
    public interface SleepTimeListener {
        void onTimeSelected(int minutes);
        void onStartLearning();
    }
    private SleepTimeListener listener;
    /**
     * Stored as minutes; the list index is this value minus 15.
     */
    private int sleepTime = 15;

    public void setListener(SleepTimeListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 46 entries cover 15 to 60 minutes, so entry i reads i + 15 followed by the minute label.
        String StringArray[] = new String[46];
        String minute = getActivity().getString(R.string.minute);
        for(int i = 0; i < StringArray.length; i++)
            StringArray[i] = String.format("%d%s", i + 15, minute);
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            // A missing key reads as 0, which is out of range and so falls back to 15.
            sleepTime = bundle.getInt("SleepTimeKey");
            if(sleepTime < 15 || sleepTime > 60)
                sleepTime = 15;
        }
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_sleep_learning_time);
        // The checked entry is the current time: an argument of 30 checks index 15.
        builder.setSingleChoiceItems(StringArray, sleepTime - 15, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener hears each new choice at once, before any button is pressed.
                sleepTime = which + 15;
                if(listener != null)
                    listener.onTimeSelected(sleepTime);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SleepTimeDialog.this.dismiss();
            }
        });
        builder.setNeutralButton(R.string.start_sleep_learning, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the listener starts learning.
                SleepTimeDialog.this.dismiss();
                if(listener != null)
                    listener.onStartLearning();
            }
        });
        return builder.create();
    }
}
