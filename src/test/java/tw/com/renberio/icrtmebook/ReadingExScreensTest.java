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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The audio book's bookmark index and search over all its articles (opened from the catalogue). */
@RunWith(RobolectricTestRunner.class)
public class ReadingExScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ReaderBooks.close();
    }

    // the audio book's catalogue opens its bookmark index and search with these buttons
    private static Intent fromCatalogue(int button) {
        ReaderBooks.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingCatalogActivity.class)
                .putExtra("BookID", ReaderBooks.BOOK).putExtra("BookDeliveryID", ReaderBooks.DELIVERY)
                .putExtra("BookName", "Audio").putExtra("BookLarge", true);
        ReadingCatalogActivity catalogue = Robolectric.buildActivity(ReadingCatalogActivity.class, intent).setup().get();
        catalogue.findViewById(button).performClick();
        return shadowOf(catalogue).getNextStartedActivity();
    }

    private static String cellText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheBookmarksOfAllArticlesOpensAndDeletesThem() throws Exception {
        ReaderBooks.openAudioBook(context);
        ActivityController<ReadingContentActivity> reader = Robolectric.buildActivity(ReadingContentActivity.class,
                ReaderBooks.readerIntent(context, true, 1, 0)).setup();
        reader.get().findViewById(R.id.btn_bookmark).performClick();
        reader.pause().stop().destroy();

        ReadingExBookmarkActivity bookmarks = Robolectric.buildActivity(ReadingExBookmarkActivity.class,
                fromCatalogue(R.id.btn_bookmark_index)).setup().get();
        ListView list = bookmarks.findViewById(R.id.listview_bookmark);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("I like apples.", cellText(list, 0, R.id.textview_bookmark));
        assertEquals("Article 2", cellText(list, 0, R.id.textview_leafname));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(ReadingContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("LargeLeafIndex", -1));
        assertEquals(0, open.getIntExtra("SentenceIndex", -1));

        assertFalse(bookmarks.findViewById(R.id.btn_delete).isEnabled());
        list.getChildAt(0).findViewById(R.id.btn_checkbox).performClick();
        bookmarks.findViewById(R.id.btn_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());

        BookmarkStore store = new BookmarkStore(context, context.getString(R.string.reading_ex_bookmark_db));
        store.openDatabase();
        assertEquals("{}", store.findBookmark(ReaderBooks.BOOK, 1));
        store.close();
    }

    @Test
    public void searchesEveryArticleAndOpensTheFoundSentence() throws Exception {
        ReaderBooks.openAudioBook(context);
        ReadingExSearchActivity search = Robolectric.buildActivity(ReadingExSearchActivity.class,
                fromCatalogue(R.id.btn_search)).setup().get();
        EditText edit = search.findViewById(R.id.search_edit_text);
        edit.setText("apple");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.findViewById(R.id.listview_search_result);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("An apple a day.", cellText(list, 0, R.id.textview_search));
        assertEquals("I like apples.", cellText(list, 1, R.id.textview_search));

        edit.setText("apples");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("LargeLeafIndex", -1));

        ReadingContentActivity reader = Robolectric.buildActivity(ReadingContentActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Article 2", ((TextView) reader.findViewById(R.id.textview_title)).getText().toString());

        edit.setText("pear");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
