package tw.com.renberio.icrtmebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.renberio.stubserver.StubServer;

/**
 * The README's start command (not part of the test suite): starts the stand-in server, launches
 * MainActivity as the launcher does, follows it to the screen it opens and prints the texts of
 * the visible views of that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Set before MainActivity is built, so anything reading the installer during start-up
        // already sees Google Play.
        installFromGooglePlay();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServerSupport.start(main);
        Activity screen = main;
        // Null when MainActivity opens no other screen; its own views are printed then.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (null != next) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Built with the started intent itself, so that screen gets the extras MainActivity
            // put on it.
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Idling only runs what is already posted; the sleeps give background threads time to post
        // their results, which the next idle then runs.
        long end = System.currentTimeMillis() + 3000;       // lets the screen's first tasks finish
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        StubServer.stop();
    }

    /** The app as a user has it: installed from Google Play (the store lists its books only then). */
    static void installFromGooglePlay() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree too.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show what they ask
            // for.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (null != text && text.length() > 0) {
                // Views without an id print with an empty name.
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                System.out.println(view.getClass().getSimpleName() + " " + name + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
