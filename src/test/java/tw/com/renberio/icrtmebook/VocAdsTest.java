package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import java.io.File;
import java.nio.file.Files;

import tw.com.ralvotra.utility.BookFiles;

@RunWith(RobolectricTestRunner.class)
public class VocAdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        VocBook.close();
    }

    @Test
    public void theBuiltInBookWithoutSubscriptionAsksForAdsAndMovesOnWhenNoneLoads() throws Exception {
        // the built-in vocabulary book, no subscription: its unit, exam and practice screens load interstitials
        String bookId = context.getString(R.string.buildin_voc_book_bid);
        VocBook.openWordStores(context);
        String deliveryId = context.getString(R.string.buildin_voc_book_deliveryid);
        VocBook.write(context, bookId, deliveryId);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("voc_practice_type", "1").apply();
        Intent book = VocBook.intent(context, VocMainActivity.class).putExtra("BookID", bookId).putExtra("DeliveryID", deliveryId);
        VocMainActivity main = Robolectric.buildActivity(VocMainActivity.class, book).setup().get();
        ShadowLooper.idleMainLooper();
        ListView catalogue = main.findViewById(R.id.listview1);

        // the unit's first opening is an ad turn: the cover over its list goes when no ad fills
        shadowOf(catalogue).performItemClick(1);
        VocUnitActivity unit = Robolectric.buildActivity(VocUnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, context.getSharedPreferences("VocUnitActivity", 0).getInt("IntersititialCount", 0));
        assertEquals(View.GONE, unit.findViewById(R.id.image_ad_cover).getVisibility());
        ListView words = unit.findViewById(R.id.listview1);
        shadowOf(words).performItemClick(0);
        assertEquals(VocContentActivity.class.getName(), shadowOf(unit).getNextStartedActivity().getComponent().getClassName());

        // the unit's exam (the quiz book's reading set as its menu "quiz-u1"): leaving with no ad leaves
        File exam = new File(BookFiles.bookFile(context, bookId, deliveryId).getParent(), deliveryId + "-02-01.sqlite");
        Files.copy(QuizBook.create(context).toPath(), exam.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(exam.getPath(), null, 0);
        db.execSQL("UPDATE sequence SET menu1_id = 'quiz-u1' WHERE menu2_id = '01_01'");
        db.close();
        catalogue.getAdapter().getView(1, null, catalogue).findViewById(R.id.catalog_btn_quiz).performClick();
        Activity quiz = Robolectric.buildActivity(VocQuizActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Reading set", ((TextView) quiz.findViewById(R.id.textview_title)).getText().toString());
        quiz.findViewById(R.id.quiz_bt_back).performClick();
        assertTrue(quiz.isFinishing());
        assertEquals(1, shadowOf(quiz).getResultCode());

        // past 2/3 of a unit's practice, leaving shows no ad and just leaves
        main.findViewById(R.id.btn_content_recite).performClick();
        catalogue.getAdapter().getView(1, null, catalogue).findViewById(R.id.catalog_btn_quiz).performClick();
        Activity practice = Robolectric.buildActivity(VocPracticeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        practice.findViewById(R.id.practice_btn_next).performClick();
        practice.findViewById(R.id.practice_btn_next).performClick();
        practice.findViewById(R.id.practice_bt_back).performClick();
        assertTrue(practice.isFinishing());
    }
}
