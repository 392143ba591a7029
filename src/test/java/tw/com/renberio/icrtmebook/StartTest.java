/*
 * Checks app start and tab switching. After AppStart.installFromGooglePlay, MainActivity starts
 * the home activity and finishes itself. Each of the home activity's three tab buttons then brings
 * up its fragment under a fixed tag. The main looper is idled after setup and after every click so
 * that fragment transactions have run before assertShown looks them up.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.renberio.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void mainActivityOpensHomeAndEachTabShowsItsFragment() throws Exception {
        AppStart.installFromGooglePlay();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServerSupport.start(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RenberioHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        ActivityController<RenberioHomeActivity> home = Robolectric.buildActivity(RenberioHomeActivity.class, next).setup();
        RenberioHomeActivity activity = home.get();
        ShadowLooper.idleMainLooper();
        assertShown(activity, "Bookshelf", BookshelfFragment.class);

        activity.findViewById(R.id.btn_tab_member).performClick();
        ShadowLooper.idleMainLooper();
        assertShown(activity, "Member", MemberFragment.class);

        activity.findViewById(R.id.btn_tab_bookstore).performClick();
        ShadowLooper.idleMainLooper();
        assertShown(activity, "Bookstore", BookstoreFragment.class);

        // Returning to the first tab checks that a fragment shown earlier is found and visible
        // again.
        activity.findViewById(R.id.btn_tab_bookshelf).performClick();
        ShadowLooper.idleMainLooper();
        assertShown(activity, "Bookshelf", BookshelfFragment.class);
    }

    /**
     * Passes only if the fragment found by tag has the expected class, is visible and has an
     * inflated view. The tag serves as the failure message when no fragment is found.
     */
    private static void assertShown(RenberioHomeActivity activity, String tag, Class<?> type) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        assertTrue(type.isInstance(fragment));
        assertTrue(fragment.isVisible());
        assertNotNull(fragment.getView());
    }
}
