/*
 * Drives the bookstore from its category list to one category's book grid and on to a book's intro
 * screen, checking each step against what the stub server serves. BookstoreFragment is hosted in a
 * bare Activity. A click on the first category is expected to start StoreActivity, and that
 * captured intent is used to build a StoreActivity so its grid can be read. A click on a book
 * cover is then expected to start BookIntroActivity.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookstoreBrowseTest {

    @Test
    public void categoriesAreListedAndOneOpensWithItsBooks() throws Exception {
        StoreTestSupport.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views can be looked up on the next
        // lines.
        host.getFragmentManager().beginTransaction()
                .add(android.R.id.content, BookstoreFragment.newInstance(null)).commitNow();
        ListView categories = host.findViewById(R.id.listview1);
        LinearLayout newBooks = host.findViewById(R.id.ll_scrollview);
        // The lists load asynchronously. The row of new books counts as loaded once it holds a
        // child, and only then are both lists read.
        StubServerSupport.await(() -> newBooks.getChildCount() > 0);

        // "New Books" fills the row of new books; the other categories are listed with their counts
        assertEquals(Arrays.asList("Daily English", "2", "Movies", "2", "TV Series", "2"),
                StoreTestSupport.texts(categories));
        assertEquals(1, newBooks.getChildCount());
        // No subscription is set up in this test, so the hint is expected to read
        // subscription_none.
        assertEquals(StoreTestSupport.string(R.string.subscription_none), ((TextView) host.findViewById(R.id.textview_subscription_hint)).getText());

        // Position 0 is the first listed category. The shadow captures the intent this click
        // starts instead of launching it, so the test builds the next activity from it by hand.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), open.getComponent().getClassName());

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, open).setup().get();
        GridView grid = store.findViewById(R.id.gridview);
        // The grid also fills asynchronously; two children means both books of the category are
        // bound.
        StubServerSupport.await(() -> grid.getChildCount() == 2);
        assertEquals("Daily English", ((TextView) store.findViewById(R.id.textTitle)).getText());
        // without a subscription: a trial where the book has one, else nothing to obtain
        assertEquals(Arrays.asList("Morning Talk", StoreTestSupport.string(R.string.obtain_trial)), StoreTestSupport.texts(grid.getChildAt(0)));
        assertEquals(Arrays.asList("Travel Words", StoreTestSupport.string(R.string.subscription_needed)), StoreTestSupport.texts(grid.getChildAt(1)));
        // Only the book with a trial can be obtained: its button is enabled, while the book that
        // needs a subscription has its button disabled.
        assertTrue(((Button) grid.getChildAt(0).findViewById(R.id.btn_obtain)).isEnabled());
        assertFalse(((Button) grid.getChildAt(1).findViewById(R.id.btn_obtain)).isEnabled());

        // Clicking the cover rather than the obtain button opens the intro, which receives the
        // book's id and its trial flag as extras.
        grid.getChildAt(0).findViewById(R.id.btn_book_cover).performClick();
        Intent intro = shadowOf(store).getNextStartedActivity();
        assertEquals(BookIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("B0000001", intro.getStringExtra("BookID"));
        assertTrue(intro.getBooleanExtra("BookHasTrial", false));
    }
}
