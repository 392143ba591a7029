package tw.com.renberio.icrtmebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** What every store test starts from: the stand-in server, the bookshelf's database, a Google Play install. */
final class StoreTestSupport {
    private StoreTestSupport() {
    }

    /**
     * Must run before any store screen is built; returns the application context for the caller.
     */
    static Context start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServerSupport.start(context);
        new BookDatabase(context, "bookshelf.sqlite").openDatabase();  // as MainActivity opens it
        // The store lists its whole range only to an app installed from Google Play.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        return context;
    }

    /** The texts of the TextViews (and buttons) under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The message of the latest dialog (AppUtils.showMessage), or null. */
    /** A string of the app, as the screens show it. */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The message of the latest alert dialog, or null when none has been shown.
     */
    static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
