/*
 * Follows a TV series category from the drama grid to its episode list, with no subscription. The
 * category intent carries a name and a comma-separated list of subtypes, and the grid shows the
 * first subtype's series once the store data arrives. Clicking a cover passes the drama ID and
 * done flag on to the episodes screen. That screen lists two episodes, hides each episode's obtain
 * button and turns obtain-all into a way to subscribe.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreDramaTest {

    @Test
    public void seriesOfATypeOpenTheirEpisodesWhichAskForASubscription() throws Exception {
        StoreTestSupport.start();
        Intent category = new Intent()
                .putExtra("CategoryName", "TV Series")
                .putExtra("CategorySubTypeNames", "Sitcom,Mystery");
        StoreDramaActivity dramas = Robolectric.buildActivity(StoreDramaActivity.class, category).setup().get();
        GridView grid = dramas.findViewById(R.id.gridview);
        // Store data loads asynchronously, so the grid is read only once it has children.
        StubServerSupport.await(() -> grid.getChildCount() > 0);
        assertEquals("Sitcom", ((TextView) dramas.findViewById(R.id.textview_movie_type_name)).getText());
        assertEquals(Arrays.asList("Office Days (word book)"), StoreTestSupport.texts(grid));

        grid.getChildAt(0).findViewById(R.id.btn_drama_cover).performClick();
        Intent open = shadowOf(dramas).getNextStartedActivity();
        assertEquals("S0000001", open.getStringExtra("DramaID"));
        // The done flag reaches the episodes screen as an intent extra, not through a second
        // request.
        assertTrue(open.getBooleanExtra("DramaDone", false));

        StoreEpisodesActivity episodes = Robolectric.buildActivity(StoreEpisodesActivity.class, open).setup().get();
        ListView list = episodes.findViewById(R.id.listview1);
        StubServerSupport.await(() -> list.getChildCount() == 2);
        assertEquals("Office Days (word book)", ((TextView) episodes.findViewById(R.id.textview_drama_name)).getText());
        assertEquals("2 episodes in all", ((TextView) episodes.findViewById(R.id.textview_drama_no)).getText());
        assertEquals(Arrays.asList("Office Days 1", "3 words"), StoreTestSupport.texts(list.getChildAt(0)));
        // With no subscription, single episodes show no obtain button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_obtain).getVisibility());

        // no subscription: the whole season can't be obtained, the button leads to subscribing
        Button obtainAll = episodes.findViewById(R.id.btn_obtain_all);
        assertEquals(StoreTestSupport.string(R.string.to_subscribe), obtainAll.getText());
        obtainAll.performClick();
        assertEquals(SubscribeActivity.class.getName(),
                shadowOf(episodes).getNextStartedActivity().getComponent().getClassName());
        // Going to subscribe adds no book to the bookshelf database.
        assertTrue(BookDatabase.getInstance().getAllBooks().isEmpty());
    }
}
