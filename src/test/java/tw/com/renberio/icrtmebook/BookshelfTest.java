/*
 * Fills bookshelf.sqlite with three of the reader's own books and a store trial, then builds
 * RenberioHomeActivity and drives its bookshelf grid. The tests cover name search, sorting the
 * reading tab, deleting and clearing, opening the built-in guides, and opening a downloaded trial
 * into ReadingCatalogActivity and then ReadingContentActivity. book stores the obtaining time in
 * bookImage and the reading time in bookCategory, and the sort test orders by these. The helpers
 * read the grid through its adapter, so positions follow the current search filter and order.
 * tearDown closes the database, resets the TextCursor instance and stops the StubServer, which the
 * last test starts.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.renberio.mebookv3.TextCursor;
import tw.com.renberio.stubserver.StubServer;

/** The bookshelf tab of the home screen, and a book opened from it into its catalogue and the reader. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BookDatabase books;
    private RenberioHomeActivity home;
    private GridView grid;

    /**
     * The obtained time goes into bookImage and the read time into bookCategory; the reading tab
     * sorts by one of these two.
     */
    private static EBook book(String bid, String name, int type, String obtained, String read) {
        EBook book = new EBook();
        book.bid = bid;
        book.sku = bid;
        book.deliveryId = "D1";
        book.bookName = name;
        book.bookAuthor = bid + ".png";
        book.eBookType = type;
        book.trialDays = 1;
        book.bookImage = obtained;
        book.isFree = true;
        book.bookCategory = read;
        return book;
    }

    @Before
    public void setUp() {
        // the book list the app keeps (opened at start like the other databases)
        books = new BookDatabase(context, "bookshelf.sqlite");
        books.openDatabase();
        books.insertBook(book("R1_50", "Apple Reader", 1, "20260101000000", "20260301000000"));
        books.insertBook(book("R2_50", "Pear Reader", 1, "20260201000000", "20260101000000"));
        books.insertBook(book("V1", "Plum Words", 6, "20260115000000", "20260115000000"));
        EBook trial = book("B0000001_50", "Morning Talk", 1, "20251201000000", "20251201000000");    // a store trial
        // Differs from the others' "D1"; the last test downloads this trial's files.
        trial.deliveryId = "D0000001";
        books.insertBook(trial);
        home = Robolectric.buildActivity(RenberioHomeActivity.class).setup().get();
        // Runs the main looper's queued work, so the shelf has its books before the grid is read.
        ShadowLooper.idleMainLooper();
        grid = home.getFragmentManager().findFragmentByTag("Bookshelf").getView().findViewById(R.id.gridview);
    }

    @After
    public void tearDown() {
        books.close();
        TextCursor.getInstance().reset();
        StubServer.stop();
    }

    /**
     * Names in adapter order, so they reflect the current search filter and sort.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((EBook) grid.getAdapter().getItem(i)).bookName);
        return names;
    }

    /**
     * Makes a fresh view for the first position showing that name; it is not the view the grid
     * shows on screen.
     */
    private View cell(String name) {
        int position = shownNames().indexOf(name);
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Idles the main looper after the click, so the dialog's effects, such as a follow-up dialog,
     * are done before the next step.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keeps the three own books in shelf order, dropping the built-in guides and the store trial.
     */
    private List<String> mine() {
        List<String> names = shownNames();
        names.retainAll(List.of("Apple Reader", "Pear Reader", "Plum Words"));
        return names;
    }

    /**
     * Sets the text, then sends the keyboard's search action, which starts the search.
     */
    private void search(String text) {
        EditText edit = home.findViewById(R.id.edit_input);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void listsTheBooksAndFindsThemByName() {
        List<String> names = shownNames();
        assertTrue(names.toString(), names.containsAll(List.of("Apple Reader", "Pear Reader", "Plum Words")));
        assertEquals("Pear Reader", ((TextView) cell("Pear Reader").findViewById(R.id.textViewBookName)).getText().toString());

        search("Reader");
        // "Reader" matches only the two readers, with Pear Reader first.
        assertEquals(List.of("Pear Reader", "Apple Reader"), shownNames());

        search("Cherry");
        // No match empties the grid and shows the not-found dialog.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(context.getString(R.string.bookshelf_search_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sortsTheReadingTabByObtainingOrReadingTime() {
        home.findViewById(R.id.btn_tab_reading).performClick();
        ShadowLooper.idleMainLooper();
        // By default Pear Reader, obtained later, comes first; sort option 1 orders by reading
        // time, which puts Apple Reader, read later, first.
        assertEquals(List.of("Pear Reader", "Apple Reader"), mine());

        home.findViewById(R.id.btn_bookshelf_sort).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Apple Reader", "Pear Reader"), mine());
    }

    @Test
    public void deletesABookAndClearsTheShelf() {
        home.findViewById(R.id.btn_bookshelf_delete).performClick();
        // Delete mode shows each cell's delete button; confirming removes the book from both the
        // database and the grid.
        View deleteButton = cell("Pear Reader").findViewById(R.id.btn_delete_book);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(books.hasBook("R2_50"));
        assertFalse(shownNames().contains("Pear Reader"));

        home.findViewById(R.id.btn_bookshelf_clear).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Option 2 of the clear dialog, followed by its confirmation, removes the remaining own
        // books R1_50 and V1.
        shadowOf(options).clickOnItem(2);
        press(options, AlertDialog.BUTTON_POSITIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(books.hasBook("R1_50"));
        assertFalse(books.hasBook("V1"));
    }

    @Test
    public void opensTheBuiltInGuidesFromTheShelf() throws Exception {
        String guide = context.getString(R.string.buildin_voc_guide_name);
        // The guides come before the inserted books: position 0 is the vocabulary guide, opened as
        // a local page in LocalWebActivity, and position 1 opens HelpActivity.
        assertEquals(guide, shownNames().get(0));
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_book_cover).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        LocalWebActivity web = Robolectric.buildActivity(LocalWebActivity.class, intent).setup().get();
        assertEquals(guide, ((TextView) web.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("file:///android_asset/memorizea.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.content_webview)).getLastLoadedUrl());
        assertTrue(List.of(web.getAssets().list("")).contains("memorizea.html"));      // the page ships with the app

        grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_book_cover).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensABookIntoItsCatalogueAndAnItemIntoTheReader() throws Exception {
        StubServerSupport.start(context);
        // Downloads the files for B0000001_50, so the trial row inserted in setUp has content to
        // open.
        StubServerSupport.download(context, "B0000001_50");

        cell("Morning Talk").findViewById(R.id.btn_book_cover).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ReadingCatalogActivity.class.getName(), intent.getComponent().getClassName());

        ReadingCatalogActivity catalog = Robolectric.buildActivity(ReadingCatalogActivity.class, intent).setup().get();
        // The catalogue title is the book name followed by the trial trailer string.
        assertEquals("Morning Talk" + context.getString(R.string.bookshelf_trial_trailer),
                ((TextView) catalog.findViewById(R.id.textview_title)).getText().toString());
        // the trial holds the first unit
        ListView list = catalog.findViewById(R.id.listview1);
        shadowOf(list).populateItems();
        // Three rows, the third being the unit's second lesson indented by four spaces.
        assertEquals(3, list.getCount());
        assertEquals("    Lesson 2 The Meeting", ((TextView) list.getChildAt(2).findViewById(R.id.textview_catalog)).getText().toString());

        // Clicking the unit row collapses it to one row and clicking again expands it;
        // populateItems refreshes the rows before row 2 is clicked.
        shadowOf(list).performItemClick(0);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ReadingContentActivity.class.getName(), open.getComponent().getClassName());
        // The lesson row passes SentenceIndex 2, and the reader shows the lesson name as its title
        // without the indent.
        assertEquals(2, open.getIntExtra("SentenceIndex", -1));

        ReadingContentActivity reader = Robolectric.buildActivity(ReadingContentActivity.class, open).setup().get();
        assertEquals("Lesson 2 The Meeting", ((TextView) reader.findViewById(R.id.textview_title)).getText().toString());
    }
}
