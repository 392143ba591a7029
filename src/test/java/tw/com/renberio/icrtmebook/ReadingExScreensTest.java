/*
 * Tests the large book's catalogue-level screens, ReadingExBookmarkActivity and
 * ReadingExSearchActivity, which work across all articles of the book. setUp starts the StubServer
 * and opens the catalogue of the downloaded trial. Each test clicks a catalogue button, builds the
 * screen from the intent that click started, and checks its list and the intent it sends to the
 * reader, and for bookmarks also what BookmarkStore keeps. tearDown resets the AudioCursor
 * singleton and stops the server.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.stubserver.StubServer;

/** The large book's bookmark index and search over all its articles, from its catalogue (the served Coffee Break English trial). */
@RunWith(RobolectricTestRunner.class)
public class ReadingExScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ReadingCatalogActivity catalogue;

    @Before
    public void setUp() throws Exception {
        StubServerSupport.start(context);
        // the trial holds Break 1: Ordering Coffee (leaf 0) and At the Coffee Shop (leaf 1)
        catalogue = ServedBooks.catalogue("B0000002_50", "D0000002", "Coffee Break English", 7).get();
    }

    @After
    public void tearDown() {
        // AudioCursor is shared through getInstance, so resetting it keeps a reader opened in one
        // test from passing its position to the next.
        AudioCursor.getInstance().reset();
        StubServer.stop();
    }

    // the catalogue opens its bookmark index and search with these buttons
    private Intent fromCatalogue(int button) {
        // Each call consumes one started intent from the catalogue.
        catalogue.findViewById(button).performClick();
        return shadowOf(catalogue).getNextStartedActivity();
    }

    private static String cellText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheBookmarksOfAllArticlesOpensAndDeletesThem() throws Exception {
        // Catalogue item 2 is At the Coffee Shop, leaf 1; bookmarking its first sentence and then
        // destroying the reader leaves one bookmark for the index to list.
        ActivityController<ReadingContentActivity> reader = Robolectric.buildActivity(ReadingContentActivity.class,
                ServedBooks.item(catalogue, 2)).setup();
        reader.get().findViewById(R.id.btn_bookmark).performClick();
        reader.pause().stop().destroy();

        ReadingExBookmarkActivity bookmarks = Robolectric.buildActivity(ReadingExBookmarkActivity.class,
                fromCatalogue(R.id.btn_bookmark_index)).setup().get();
        ListView list = bookmarks.findViewById(R.id.listview_bookmark);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("This coffee shop is always busy in the morning.", cellText(list, 0, R.id.textview_bookmark));
        assertEquals("At the Coffee Shop", cellText(list, 0, R.id.textview_leafname));

        shadowOf(list).performItemClick(0);
        // Opening a bookmark starts the reader with the leaf and sentence as extras: leaf 1,
        // sentence 0.
        Intent open = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(ReadingContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("LargeLeafIndex", -1));
        assertEquals(0, open.getIntExtra("SentenceIndex", -1));

        // Delete stays disabled until a row's checkbox is ticked; after deleting, the list is
        // empty and the store answers "{}" for leaf 1.
        assertFalse(bookmarks.findViewById(R.id.btn_delete).isEnabled());
        list.getChildAt(0).findViewById(R.id.btn_checkbox).performClick();
        bookmarks.findViewById(R.id.btn_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());

        // The store is opened on the database named by reading_ex_bookmark_db and closed once it
        // has been read.
        BookmarkStore store = new BookmarkStore(context, context.getString(R.string.reading_ex_bookmark_db));
        store.openDatabase();
        assertEquals("{}", store.findBookmark("B0000002_50", 1));
        store.close();
    }

    @Test
    public void searchesEveryArticleAndOpensTheFoundSentence() throws Exception {
        ReadingExSearchActivity search = Robolectric.buildActivity(ReadingExSearchActivity.class,
                fromCatalogue(R.id.btn_search)).setup().get();
        EditText edit = search.findViewById(R.id.search_edit_text);
        // coffee matches one sentence in each article, listed leaf 0 first, then leaf 1.
        edit.setText("coffee");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.findViewById(R.id.listview_search_result);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("A small coffee, please.", cellText(list, 0, R.id.textview_search));
        assertEquals("This coffee shop is always busy in the morning.", cellText(list, 1, R.id.textview_search));

        // Searching again refills the same list: shop occurs only in leaf 1, and the intent sent
        // for it carries LargeLeafIndex 1.
        edit.setText("shop");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("LargeLeafIndex", -1));

        ReadingContentActivity reader = Robolectric.buildActivity(ReadingContentActivity.class, open).setup().get();
        // Idling the main looper lets the reader finish its posted work before the title is read.
        ShadowLooper.idleMainLooper();
        assertEquals("At the Coffee Shop", ((TextView) reader.findViewById(R.id.textview_title)).getText().toString());

        // A word with no match empties the list and shows an alert dialog.
        edit.setText("tea");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
