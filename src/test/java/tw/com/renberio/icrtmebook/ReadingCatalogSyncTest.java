/*
 * Logs in a member who has one remembered word and one book on the shelf, opens that book's
 * catalogue, and runs its sync. The test checks the confirmation and success dialogs, and the
 * "SyncMyWords" and "SyncMyMebooks" values in the "MemberTag" preferences. tearDown closes the
 * BookDatabase instance, resets the TextCursor instance and stops the server, so the next test
 * does not see this one's shared state.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.renberio.mebookv3.TextCursor;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.renberio.stubserver.StubServer;

/** A logged-in member syncs the study records from a book's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class ReadingCatalogSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        BookDatabase.getInstance().close();
        TextCursor.getInstance().reset();
        StubServer.stop();
    }

    /**
     * Unlike MemberScreens.dialogMessage, this does not check that the dialog is still showing; it
     * returns null only when no alert dialog exists.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void syncSendsTheWordsAndTheBooksProgress() throws Exception {
        StubServerSupport.start(context);
        WordDatabase words = new WordDatabase(context);
        words.open();
        words.recordFamiliarityAt("apple", 7, "20260101090000");
        // The database is opened before insertBook, which reaches it through
        // BookDatabase.getInstance().
        new BookDatabase(context, "bookshelf.sqlite").openDatabase();
        EBook book = new EBook();
        book.bid = book.sku = "BI000001";
        book.deliveryId = "DI000001";
        book.bookName = "Flash Reading";
        book.bookAuthor = "BI000001.png";
        book.eBookType = 1;
        book.bookImage = book.bookCategory = "20260101000000";
        BookDatabase.getInstance().insertBook(book);
        // The login is saved before the catalogue opens, with member id 1001 and Amy's details.
        MemberPrefs.saveLogin(context, "1001", "amy2024", "+886912345678", "amy@example.com", "Amy");

        // the built-in book, downloaded and opened as the bookshelf opens it
        ReadingCatalogActivity catalog = ServedBooks.catalogue("BI000001", "DI000001", "Flash Reading", 1).get();
        View sync = catalog.findViewById(R.id.btn_sync);
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        // The first click only asks for confirmation; the sync starts when the positive button is
        // pressed.
        assertEquals(context.getString(R.string.msg_confirm_sync_study_resords), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String done = context.getString(R.string.msg_data_sync_succeed);
        // Polls until the latest alert dialog shows the success message, which appears after the
        // server has answered.
        StubServerSupport.await(() -> done.equals(message()));
        assertEquals(done, message());
        SharedPreferences member = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        // After a successful sync, both values read 1; the default of 0 is what an unset key would
        // give.
        assertEquals(1, member.getInt("SyncMyWords", 0));
        assertEquals(1, member.getInt("SyncMyMebooks", 0));
    }
}
