/*
 * Checks that the built-in books' ad turns, with no subscription and no ad able to fill, never
 * stop the user. One test walks the word book's unit screen, an exam of the downloaded built-in
 * test book, and a unit practice, each time checking that the screen goes on or closes. The word
 * book is opened through ServedBooks and closed again in tearDown.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VocAdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    @Test
    public void theBuiltInBooksWithoutSubscriptionAskForAdsAndMoveOnWhenNoneLoads() throws Exception {
        // the built-in word book, no subscription: its unit and practice screens load interstitials
        ServedBooks.openWordStores(context);
        // The practice type is saved before VocMainActivity is built, so it is in place when the
        // practice at the end opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("voc_practice_type", "1").apply();
        VocMainActivity main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView catalogue = main.findViewById(R.id.listview1);

        // the unit's first opening is an ad turn: the cover over its list goes when no ad fills
        shadowOf(catalogue).performItemClick(1);
        VocUnitActivity unit = Robolectric.buildActivity(VocUnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The interstitial counter in the VocUnitActivity preferences reads 1, showing this first
        // opening took an ad turn.
        assertEquals(1, context.getSharedPreferences("VocUnitActivity", 0).getInt("IntersititialCount", 0));
        assertEquals(View.GONE, unit.findViewById(R.id.image_ad_cover).getVisibility());
        ListView words = unit.findViewById(R.id.listview1);
        shadowOf(words).performItemClick(0);
        assertEquals(VocContentActivity.class.getName(), shadowOf(unit).getNextStartedActivity().getComponent().getClassName());

        // an exam of the built-in test book, opened from its chapters as the bookshelf opens it: leaving with no ad leaves
        String testBook = context.getString(R.string.buildin_test_book_bid);
        // The test book is fetched from the StubServer into the folder where the bookshelf unpacks
        // it, so its chapters can be listed.
        StubServerSupport.download(context, testBook);
        Intent chapters = new Intent(context, TestCatalogActivity.class).putExtra("BookID", testBook)
                .putExtra("BookDeliveryID", context.getString(R.string.buildin_test_book_deliveryid))
                .putExtra("BookName", context.getString(R.string.buildin_test_book_name)).putExtra("BookTypeNo", 3);
        Activity catalog = Robolectric.buildActivity(TestCatalogActivity.class, chapters).setup().get();
        ListView list = catalog.findViewById(R.id.listview1);
        Intent exam = null;
        // Rows are clicked in order until one starts an activity, since headings start none; the
        // first intent found is the exam.
        for (int i = 0; exam == null && i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            exam = shadowOf(catalog).getNextStartedActivity();
        }
        Activity quiz = Robolectric.buildActivity(VocQuizActivity.class, exam).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(((TextView) quiz.findViewById(R.id.textview_title)).getText().toString().isEmpty());
        quiz.findViewById(R.id.quiz_bt_back).performClick();
        assertTrue(quiz.isFinishing());
        // 1 is Activity.RESULT_FIRST_USER, the same code the practice test expects from its back
        // button.
        assertEquals(1, shadowOf(quiz).getResultCode());

        // past 2/3 of a unit's practice, leaving shows no ad and just leaves
        main.findViewById(R.id.btn_content_recite).performClick();
        // Position 1 is the first unit, under its chapter at row 0; in recite mode its quiz button
        // starts the practice.
        catalogue.getAdapter().getView(1, null, catalogue).findViewById(R.id.catalog_btn_quiz).performClick();
        Activity practice = Robolectric.buildActivity(VocPracticeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // Two next clicks move past two questions of the unit before leaving.
        practice.findViewById(R.id.practice_btn_next).performClick();
        practice.findViewById(R.id.practice_btn_next).performClick();
        practice.findViewById(R.id.practice_bt_back).performClick();
        assertTrue(practice.isFinishing());
    }
}
