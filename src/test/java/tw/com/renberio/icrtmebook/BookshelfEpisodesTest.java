/*
 * Saves an active subscription and inserts two episodes of one series into bookshelf.sqlite, one
 * not yet downloaded and one at an older version. Only then is RenberioHomeActivity built, and its
 * shelf shows both episodes as one series cell. The test follows that cell into
 * BookshelfEpisodesActivity and steps through the update offer, a download, a delete and opening
 * the remaining episode. It then reaches the same screen from the shelf's delete mode. Each server
 * step is waited on with StubServerSupport.await against the database rows it changes. tearDown
 * clears the saved subscription, closes the database and stops the StubServer.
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
import android.widget.GridView;
import android.widget.ListView;

import com.ralvotra.icrt.test1.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.stubserver.StubServer;

/** A drama's episodes on the bookshelf (a subscriber's: episodes are obtained with a subscription only). */
@RunWith(RobolectricTestRunner.class)
public class BookshelfEpisodesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BookDatabase books;

    @After
    public void tearDown() {
        MainActivity.saveSubscription(context, null, 0, 0, false);
        books.close();
        StubServer.stop();
    }

    /** An episode as the store puts it on the shelf: "series,episode", not downloaded yet. */
    private static EBook episode(String bid, String version) {
        EBook book = new EBook();
        book.bid = book.sku = book.deliveryId = bid;
        book.bookName = "Office Days,Office Days " + bid.charAt(10);
        book.bookAuthor = bid + ".png";
        book.eBookType = 9;
        book.bookImage = "2026010100000" + bid.charAt(10);
        book.bookCategory = "00000000000000";
        book.bookFlags = 1;
        book.bookVersion = version;
        return book;
    }

    /**
     * Makes a fresh view for the item with that bid; a bid that is not on the shelf fails the test
     * with a message.
     */
    private static View cell(GridView grid, String bid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (bid.equals(((EBook) grid.getAdapter().getItem(i)).bid)) return grid.getAdapter().getView(i, null, grid);
        }
        throw new AssertionError(bid + " not on the shelf");
    }

    /**
     * Clicks a button of the latest dialog and idles the main looper, so the click's queued work
     * finishes before the next assertion.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsUpdatesDeletesAndOpensEpisodes() throws Exception {
        StubServerSupport.start(context);
        long now = System.currentTimeMillis();
        // Expires one day (86400000 ms) after now and starts now, so the subscription is current
        // for the whole test.
        MainActivity.saveSubscription(context, "com.ralvotra.icrt.test1.sub03.4719180234797", now + 86400000L, now, true);
        books = new BookDatabase(context, "bookshelf.sqlite");
        books.openDatabase();
        books.insertBook(episode("S0000001E01", null));
        EBook old = episode("S0000001E02", "0.9");                  // downloaded before the series' 1.0
        old.isFree = true;
        books.insertBook(old);

        RenberioHomeActivity home = Robolectric.buildActivity(RenberioHomeActivity.class).setup().get();
        // Waits until BookDatabase2.getBookName returns "1.0" for the series id S0000001, the
        // version that E02's "0.9" is older than.
        StubServerSupport.await(() -> "1.0".equals(BookDatabase2.getInstance().getBookName("S0000001")));
        GridView grid = home.getFragmentManager().findFragmentByTag("Bookshelf").getView().findViewById(R.id.gridview);
        // Both episodes show as one cell under the series id, and its cover starts the episodes
        // screen with the part of the name before the comma as the series name.
        cell(grid, "S0000001").findViewById(R.id.btn_book_cover).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("Office Days", intent.getStringExtra("DramaSeasonName"));

        // the outdated episode is offered for update at once, and downloaded again from the server
        BookshelfEpisodesActivity episodes = Robolectric.buildActivity(BookshelfEpisodesActivity.class, intent).setup().get();
        assertEquals(context.getString(R.string.bookshelf_drama_new_version_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        StubServerSupport.await(() -> books.searchBooks("S0000001E02").get(0).isFree);
        assertEquals("1.0", books.searchBooks("S0000001E02").get(0).bookVersion);

        // the other one with its download button
        ListView list = episodes.findViewById(R.id.listview1);
        // Robolectric makes no list rows until populateItems is called, so it runs again each time
        // the rows are read after a change.
        shadowOf(list).populateItems();
        assertEquals("Office Days 1", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.textview_episode_title)).getText().toString());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.layout_lock).getVisibility());
        list.getChildAt(0).findViewById(R.id.btn_download).performClick();
        // E01 was inserted with isFree false, so the wait ends once its row has changed after the
        // download.
        StubServerSupport.await(() -> books.searchBooks("S0000001E01").get(0).isFree);
        File file = new File(StorageHelper.getStoragePath(context), "S0000001E01/S0000001E01.syd");
        assertTrue(file.length() > 0);

        // delete the selected one
        shadowOf(list).populateItems();
        // Row 1 is E02 here; its radio button selects it for the screen's delete button, which
        // then asks for confirmation.
        list.getChildAt(1).findViewById(R.id.btn_radio).performClick();
        episodes.findViewById(R.id.btn_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(books.hasBook("S0000001E02"));
        assertFalse(new File(StorageHelper.getStoragePath(context), "S0000001E02").exists());

        // open the one left in the word book screen
        shadowOf(list).populateItems();
        // Only E01 is left, so row 0 opens it.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(episodes).getNextStartedActivity();
        assertEquals(VocMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("S0000001E01", open.getStringExtra("BookID"));
        assertEquals(9, open.getIntExtra("BookTypeNo", 0));

        // the shelf's "remove some episodes" leads to the same screen
        home.findViewById(R.id.btn_bookshelf_delete).performClick();
        cell(grid, "S0000001").findViewById(R.id.btn_delete_book).performClick();
        // Item 1 of the options shown for the series cell starts BookshelfEpisodesActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(BookshelfEpisodesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
