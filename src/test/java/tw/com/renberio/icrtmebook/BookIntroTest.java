/*
 * Drives BookIntroActivity, the screen a book's cover leads to, with the extras that intro builds.
 * The first test waits for the vocabulary statistics to load, then checks the distribution tab and
 * the log-in prompt a guest gets. The second obtains a trial and follows the download-and-open
 * button back to an already running RenberioHomeActivity. It then waits until that screen's
 * bookshelf has downloaded the book and opened it in ReadingCatalogActivity. setUp takes the
 * Context from StoreTestSupport.start, and the second test uses it for storage and package
 * lookups.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.renberio.mebookv3.StorageHelper;

@RunWith(RobolectricTestRunner.class)
public class BookIntroTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = StoreTestSupport.start();
    }

    /** The extras StoreActivity gives a book's cover button. */
    private static Intent intro(String bid, String title, int type, int vocs, int trial, boolean hasTrial) {
        return new Intent().putExtra("BookID", bid).putExtra("BookSku", bid).putExtra("DeliveryID", bid)
                .putExtra("Title", title).putExtra("BookIconName", bid + ".png").putExtra("BookTypeNo", type)
                .putExtra("VocNumber", vocs).putExtra("BookTrialNo", trial).putExtra("BookHasTrial", hasTrial);
    }

    /**
     * Casts the view unchecked, so a wrong id fails with an exception rather than an assertion.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void introductionShowsTheBooksVocabularyStatistics() throws Exception {
        BookIntroActivity intro = Robolectric.buildActivity(BookIntroActivity.class,
                intro("B0000003", "Travel Words", 6, 6, 0, false)).setup().get();
        // The statistics arrive after setup, so the test waits until textVocDone has text before
        // reading any count.
        StubServerSupport.await(() -> text(intro, R.id.textVocDone).length() > 0);
        assertEquals("Travel Words", text(intro, R.id.textBookName));
        assertEquals("6", text(intro, R.id.textVocNumber));
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.layout_voc_distribution).getVisibility());

        intro.findViewById(R.id.btn_tab_distribution).performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.layout_voc_distribution).getVisibility());
        // With VocNumber 6 the percentages drop their fractions: 1 of 6 is 16.67% shown as 16, and
        // 5 of 6 is 83.33% shown as 83.
        assertEquals("1 words (16%)", text(intro, R.id.textview_statistic_wf1));
        assertEquals("5 words (83%)", text(intro, R.id.textview_statistic_gept1));
        // a guest sees no counts of words done, and is asked to log in for familiarity
        assertEquals(View.GONE, intro.findViewById(R.id.layout_done_wf1).getVisibility());
        intro.findViewById(R.id.tab_btn_remember).performClick();
        assertEquals(StoreTestSupport.string(R.string.msg_log_in_to_see_voc_familiarity), StoreTestSupport.lastMessage());
    }

    @Test
    public void obtainingATrialAndDownloadAndOpenReachTheRunningHomeScreensBookshelf() throws Exception {
        // This home screen stays running and later gets the download-and-open intent through
        // newIntent instead of a new instance being built.
        ActivityController<RenberioHomeActivity> home = Robolectric.buildActivity(RenberioHomeActivity.class).setup();
        home.get().findViewById(R.id.btn_tab_bookstore).performClick();
        BookIntroActivity intro = Robolectric.buildActivity(BookIntroActivity.class,
                intro("B0000001", "Morning Talk", 1, 6, 7, true)).setup().get();
        Button obtain = intro.findViewById(R.id.btn_obtain);
        assertEquals(StoreTestSupport.string(R.string.obtain_trial), obtain.getText());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.btn_to_subscribe).getVisibility());

        obtain.performClick();
        // Obtaining the trial stores only the "_50" id; the full book's id is not added.
        assertTrue(BookDatabase.getInstance().hasBook("B0000001_50"));
        assertFalse(BookDatabase.getInstance().hasBook("B0000001"));
        assertEquals(StoreTestSupport.string(R.string.already_in_shelf), obtain.getText());
        assertFalse(obtain.isEnabled());

        AlertDialog obtained = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown after obtaining carries the download-and-open button.
        obtained.findViewById(R.id.btn_download_and_open).performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(RenberioHomeActivity.class.getName(), intent.getComponent().getClassName());
        // with CLEAR_TOP, the running home screen gets the intent (onNewIntent) only where its launch mode is singleTop
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                context.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode);
        // Delivers the intent to the same activity instance, as a singleTop launch does on a
        // device.
        home.newIntent(intent);

        // the bookshelf downloads the obtained book (DownloadDialogFragment) and opens it in its catalogue
        StubServerSupport.await(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Intent catalog = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ReadingCatalogActivity.class.getName(), catalog.getComponent().getClassName());
        assertEquals("B0000001_50", catalog.getStringExtra("BookID"));
        String storage = StorageHelper.getStoragePath(context);
        assertTrue(new File(storage, "B0000001_50/D0000001-01-03.syd").length() > 0);
        // The book is unpacked into its own folder, and the zip no longer exists afterwards.
        assertFalse(new File(storage, "B0000001_50.zip").exists());
        // Scans every adapter item for the bid, so the check holds wherever the book sits in the
        // grid.
        GridView shelf = home.get().getFragmentManager().findFragmentByTag("Bookshelf").getView().findViewById(R.id.gridview);
        boolean shown = false;
        for (int i = 0; i < shelf.getAdapter().getCount(); i++)
            shown |= "B0000001_50".equals(((EBook) shelf.getAdapter().getItem(i)).bid);
        assertTrue(shown);
    }
}
