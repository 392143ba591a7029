package tw.com.renberio.icrtmebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the member screens: type into a field, press a button, read a dialog. */
final class MemberScreens {
    private MemberScreens() {
    }

    /**
     * Throws ClassCastException if the view is not an EditText.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog still showing, or null. */
    static String dialogMessage() {
        // getLatestDialog can return a dialog that was already dismissed, so isShowing is checked
        // as well.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        return shadowOf(dialog).getMessage().toString();
    }
}
