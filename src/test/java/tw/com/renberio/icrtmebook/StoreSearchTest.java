/*
 * Exercises the store's search screens against the stub server. Book search is StoreActivity in
 * mode 2. Movie search has its own activity, whose type spinner picks the field: position 2 for
 * actor, 4 for grade. For grade, a second spinner picks the level. Keyword searches set the input
 * text and fire the search editor action, then wait for the grid or the result count to fill.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    @Before
    public void setUp() throws Exception {
        // Before each test the server is started, the bookshelf database opened and the installer
        // package set, so every search sees the full store.
        StoreTestSupport.start();
    }

    private static void search(EditText input, String keyword) {
        input.setText(keyword);
        // Fires the keyboard's search action, so the query goes through the activity's own
        // editor-action listener.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void bookSearchIgnoresAnEmptyKeywordAndListsWhatMatches() throws Exception {
        Intent intent = new Intent().putExtra("StoreMode", 2);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        EditText input = store.findViewById(R.id.edit_input);
        TextView count = store.findViewById(R.id.textview_result_count);
        GridView grid = store.findViewById(R.id.gridview);
        assertEquals(StoreTestSupport.string(R.string.store_search), ((TextView) store.findViewById(R.id.textTitle)).getText());

        search(input, "  ");
        StubServerSupport.await(() -> true);
        // A keyword of only spaces is expected to be ignored: the result count stays empty and no
        // message dialog appears.
        assertEquals("", count.getText().toString());
        assertNull(StoreTestSupport.lastMessage());

        search(input, "coffee");
        StubServerSupport.await(() -> count.getText().length() > 0);
        assertEquals("1 results", count.getText().toString());
        // A book result shows its title and a trial-obtain button.
        assertEquals(Arrays.asList("Coffee Break English", StoreTestSupport.string(R.string.obtain_trial)), StoreTestSupport.texts(grid.getChildAt(0)));
    }

    @Test
    public void movieSearchByActorFindsMoviesAndSeriesAndASeriesOpensItsEpisodes() throws Exception {
        StoreSearchMovieActivity search = Robolectric.buildActivity(StoreSearchMovieActivity.class).setup().get();
        Spinner type = search.findViewById(R.id.spinner_search_type);
        type.setSelection(2);                                   // Actor
        StubServerSupport.await(() -> true);
        TextView count = search.findViewById(R.id.textview_result_count);
        GridView grid = search.findViewById(R.id.gridview);

        search(search.findViewById(R.id.edit_input), "mia");
        StubServerSupport.await(() -> grid.getChildCount() == 2);
        // One actor search returns both kinds of result: a movie in cell 0 and a series in cell 1.
        assertEquals("2 results", count.getText().toString());
        // a movie's words can be obtained with a subscription; a series opens its episodes
        assertEquals(Arrays.asList("Rainy Night (word book)", StoreTestSupport.string(R.string.subscription_needed)), StoreTestSupport.texts(grid.getChildAt(0)));
        assertEquals(Arrays.asList("The Last Clue (word book)"), StoreTestSupport.texts(grid.getChildAt(1)));

        // A series cell has no obtain option: its cover opens the episodes screen for its drama
        // ID, and its obtain button stays invisible.
        grid.getChildAt(1).findViewById(R.id.btn_book_cover).performClick();
        Intent episodes = shadowOf(search).getNextStartedActivity();
        assertEquals(StoreEpisodesActivity.class.getName(), episodes.getComponent().getClassName());
        assertEquals("S0000002", episodes.getStringExtra("DramaID"));
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.btn_obtain).getVisibility());
    }

    @Test
    public void movieSearchByGradeFindsTheMoviesAndSeriesOfThatGrade() throws Exception {
        StoreSearchMovieActivity search = Robolectric.buildActivity(StoreSearchMovieActivity.class).setup().get();
        ((Spinner) search.findViewById(R.id.spinner_search_type)).setSelection(4);     // Grade
        StubServerSupport.await(() -> true);
        GridView grid = search.findViewById(R.id.gridview);

        ((Spinner) search.findViewById(R.id.spinner_search_grade)).setSelection(2);    // A2+, sent as "A2"
        StubServerSupport.await(() -> grid.getChildCount() == 2);
        assertEquals("2 results", ((TextView) search.findViewById(R.id.textview_result_count)).getText().toString());
        // Only the first text of the first cell is checked.
        assertEquals("The Funny Chef (word book)", StoreTestSupport.texts(grid.getChildAt(0)).get(0));
        assertEquals(Arrays.asList("Office Days (word book)"), StoreTestSupport.texts(grid.getChildAt(1)));
    }
}
