/*
 * Puts a full book, B0000001, and a trial, B0000002_50, on the shelf of a reader with no
 * subscription and builds RenberioHomeActivity. It checks the version learned from the StubServer,
 * the lock on the full book, and how many times the trial opens before the subscription notice
 * appears. It also checks the removal of unauthorized books. Cells are found by bid through the
 * shelf adapter. Each check reads ShadowAlertDialog's latest dialog or the next started activity,
 * so it sees what the preceding click produced. tearDown closes the database and stops the server.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.renberio.stubserver.StubServer;

/** The shelf of a reader without a subscription: book versions from the server, trials, unauthorized books. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfLicenceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BookDatabase books;
    private RenberioHomeActivity home;
    private GridView grid;

    @After
    public void tearDown() {
        books.close();
        StubServer.stop();
    }

    /**
     * deliveryId is "D" plus characters 1 to 7 of the bid, so B0000002_50 gives D0000002, the same
     * as B0000002 would give; bookName is the bid itself.
     */
    private static EBook book(String bid, int type, int trialDays) {
        EBook book = new EBook();
        book.bid = book.sku = bid;
        book.deliveryId = "D" + bid.substring(1, 8);
        book.bookName = bid;
        book.bookAuthor = bid + ".png";
        book.eBookType = type;
        book.trialDays = trialDays;
        book.bookImage = book.bookCategory = "20260101000000";
        book.isFree = true;
        book.bookVersion = "1.0";
        return book;
    }

    private View cell(String bid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (bid.equals(((EBook) grid.getAdapter().getItem(i)).bid)) return grid.getAdapter().getView(i, null, grid);
        }
        throw new AssertionError(bid + " not on the shelf");
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next started activity off the queue, so each start is seen once; null means the
     * click started none.
     */
    private String opened() {
        android.content.Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void versionsComeFromTheServerTrialsAskToSubscribeAndUnauthorizedBooksGo() throws Exception {
        StubServerSupport.start(context);
        books = new BookDatabase(context, "bookshelf.sqlite");
        books.openDatabase();
        books.insertBook(book("B0000001", 1, 0));
        books.insertBook(book("B0000002_50", 7, 1));
        home = Robolectric.buildActivity(RenberioHomeActivity.class).setup().get();
        grid = home.getFragmentManager().findFragmentByTag("Bookshelf").getView().findViewById(R.id.gridview);

        // the shelf learns the store's newer version, but a locked book shows no update and does not open
        StubServerSupport.await(() -> "1.1".equals(BookDatabase2.getInstance().getBookName("B0000001")));
        assertEquals("1.1", BookDatabase2.getInstance().getBookName("B0000001"));
        // The lock shows for this unsubscribed reader, and the update badge stays hidden even
        // though the server's 1.1 is newer than the stored 1.0.
        assertEquals(View.VISIBLE, cell("B0000001").findViewById(R.id.image_lock).getVisibility());
        assertEquals(View.GONE, cell("B0000001").findViewById(R.id.image_update).getVisibility());
        cell("B0000001").findViewById(R.id.btn_book_cover).performClick();
        assertEquals(context.getString(R.string.msg_fail_to_open_unsubscribed_content), message());
        assertNull(opened());

        // a trial opens, and every 8th time after the first the subscription notice comes first
        for (int i = 1; i <= 8; i++) {
            cell("B0000002_50").findViewById(R.id.btn_book_cover).performClick();
            assertEquals(ReadingCatalogActivity.class.getName(), opened());
        }
        cell("B0000002_50").findViewById(R.id.btn_book_cover).performClick();
        assertEquals(context.getString(R.string.msg_subscription_notice), message());
        assertNull(opened());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), opened());

        // "remove all unauthorized books" keeps the trial and the built-in guides
        home.findViewById(R.id.btn_bookshelf_clear).performClick();
        // Item 3 of the clear options removes unauthorized books; the first press confirms that
        // choice, and a second dialog asks again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.msg_comfirm_remove_all_unauthorized_books), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(books.hasBook("B0000001"));
        assertTrue(books.hasBook("B0000002_50"));
        // The built-in guide is on the shelf without being inserted here, and it survives the
        // removal.
        assertTrue(books.hasBook(context.getString(R.string.buildin_voc_guide_bid)));
    }
}
