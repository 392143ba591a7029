/*
 * Checks that a new user's shelf offers the built-in books, that each shows the cover the stub
 * server sends, and that downloading a book puts its file where the shelf reads it so its cover
 * opens the right catalog. openShelf creates the bookshelf database, builds MainActivity, starts
 * the server and builds the home screen from MainActivity's started intent. downloadAndOpen then
 * presses the download button, polls for the book's file and clicks the cover. tearDown resets the
 * TextCursor singleton and stops the server so that no state carries into the next test.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.TextCursor;
import tw.com.renberio.stubserver.StubServer;

/** A new user's shelf holds the built-in books; the first one downloads from the server where the reader opens it. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInBookTest {

    @After
    public void tearDown() {
        // TextCursor is reached through getInstance, so its state would otherwise outlive this
        // test.
        TextCursor.getInstance().reset();
        StubServer.stop();
    }

    @Test
    public void aBuiltInBookDownloadsToTheShelfsFolderAndOpensFromItsCoverIntoTheReader() throws Exception {
        // A reading book's .syd file opens into ReadingCatalogActivity, while the test book below
        // has a .sqlite file and opens into TestCatalogActivity.
        Intent open = downloadAndOpen(openShelf(), "BI000001", "DI000001-01-03.syd");
        assertEquals(ReadingCatalogActivity.class.getName(), open.getComponent().getClassName());
        Activity catalog = Robolectric.buildActivity(ReadingCatalogActivity.class, open).setup().get();
        // The reader is built from the intent for the catalog's item at index 1, and its title is
        // compared as a string.
        Activity reader = Robolectric.buildActivity(ReadingContentActivity.class, ServedBooks.item(catalog, 1)).setup().get();
        assertEquals("Reading 1 The Weather", ((TextView) reader.findViewById(R.id.textview_title)).getText().toString());
    }

    @Test
    public void theBuiltInTestBookDownloadsItsQuizAndOpensAtItsChapters() throws Exception {
        Intent open = downloadAndOpen(openShelf(), "BI000003", "DI000003-02-01.sqlite");
        assertEquals(TestCatalogActivity.class.getName(), open.getComponent().getClassName());
        Activity catalog = Robolectric.buildActivity(TestCatalogActivity.class, open).setup().get();
        ListView chapters = catalog.findViewById(R.id.listview1);
        // Seven chapter rows are expected. Row 1's name starts with three spaces, and the exact
        // match checks them too.
        assertEquals(7, chapters.getAdapter().getCount());
        TextView grammar = chapters.getAdapter().getView(1, null, chapters).findViewById(R.id.textViewName);
        assertEquals("   Grammar", grammar.getText().toString());
    }

    @Test
    public void eachBuiltInBookShowsTheCoverPictureThatTheServerSends() throws Exception {
        GridView grid = shelfGrid(openShelf());
        for (String bid : new String[] {"VOCGUIDE", "APPGUIDE", "BI000001", "BI000002", "BI000003"}) {
            // Covers arrive asynchronously, so each book waits until its cover is a bitmap before
            // the width is compared.
            StubServerSupport.await(() -> coverWidth(grid, bid) > 0);
            assertEquals(bid, 96, coverWidth(grid, bid));       // the server's picture, not a single pixel
        }
    }

    /** The width of the cover picture that the shelf shows for a book, 0 while it has none. */
    private static int coverWidth(GridView grid, String bid) {
        // getView gets no recycled view, so each call binds a fresh row that reflects the
        // adapter's current cover.
        ImageView cover = grid.getAdapter().getView(positionOf(grid, bid), null, grid).findViewById(R.id.image_book_cover);
        // Anything other than a BitmapDrawable, including no drawable at all, yields 0, which
        // keeps the caller's wait polling.
        return cover.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** A new user's shelf, with the server running. */
    private static Activity openShelf() throws Exception {
        // Opening the database creates bookshelf.sqlite before MainActivity starts.
        new BookDatabase(RuntimeEnvironment.getApplication(), "bookshelf.sqlite").openDatabase();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServerSupport.start(main);
        // MainActivity is expected to have started the home screen, and its captured intent is
        // replayed to build RenberioHomeActivity.
        Activity home = Robolectric.buildActivity(RenberioHomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the tasks posted to the main looper during setup, so their work is done before the
        // caller reads the shelf.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Downloads a built-in book from its cover until the file is in its folder, then clicks the cover: the intent that the shelf sends. */
    private static Intent downloadAndOpen(Activity home, String bid, String file) throws InterruptedException {
        GridView grid = shelfGrid(home);
        grid.getAdapter().getView(positionOf(grid, bid), null, grid).findViewById(R.id.btn_download_cover).performClick();
        File book = new File(StorageHelper.getStoragePath(home), bid + "/" + file);
        StubServerSupport.await(book::exists);
        // Repeats the wait's condition, so if the wait ends without the file, the test fails here
        // with the path as its message.
        assertTrue(book.getPath(), book.exists());
        // The row is bound again after the download instead of reusing the one whose button was
        // pressed.
        grid.getAdapter().getView(positionOf(grid, bid), null, grid).findViewById(R.id.btn_book_cover).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static GridView shelfGrid(Activity home) {
        // The grid belongs to the view of the fragment tagged Bookshelf.
        return home.getFragmentManager().findFragmentByTag("Bookshelf").getView().findViewById(R.id.gridview);
    }

    private static int positionOf(GridView grid, String bid) {
        // The book must be in the grid: the scan starts at 0 and has no upper bound, stopping only
        // on a matching bid.
        int position = 0;
        while (!bid.equals(((EBook) grid.getAdapter().getItem(position)).bid)) position++;
        return position;
    }
}
