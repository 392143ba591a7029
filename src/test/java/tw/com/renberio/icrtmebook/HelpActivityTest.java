/*
 * Checks the picture pages of the two help screens: how many pages a tab's adapter holds, and
 * which drawable resource the shown page was made from. The main looper is idled before each image
 * is read, so the pager has built its pages by then.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ralvotra.icrt.test1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * findViewById returns the first page image in the pager's view tree. The shadow then reports
     * the resource id that the drawable was created from.
     */
    private static int shownImage(ViewPager pager) {
        ImageView image = pager.findViewById(R.id.image_help_page);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void helpTabsPageThroughTheirPicturesAndCloseButtonCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.viewpager);
        // The default tab, before any tab button is pressed, has nine pages.
        assertEquals(9, pager.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.beginner_pi_01, shownImage(pager));

        // Pressing the read tab swaps the adapter's pages to four, starting at read_pi_01.
        help.findViewById(R.id.btn_read).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(R.drawable.read_pi_01, shownImage(pager));

        help.findViewById(R.id.btn_close).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void icrtHelpShowsItsSevenPages() {
        IcrtHelpActivity help = Robolectric.buildActivity(IcrtHelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.viewpager);
        ShadowLooper.idleMainLooper();
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(R.drawable.icrt_pi_01, shownImage(pager));
    }
}
