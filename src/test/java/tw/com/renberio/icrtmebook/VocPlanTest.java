/*
 * Tests the word book's study plan: the plan dialog that the plan tab shows on its first visit,
 * the recite and schedule screens a plan leads to, and the checks on a due-day plan. setUp builds
 * VocMainActivity, clicks the plan button, idles the looper and keeps the dialog that appears;
 * tearDown closes the book. Plan settings are read back from the PlanFragment preferences under
 * keys that begin with the book id BI000002.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class VocPlanTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WordDatabase words;
    private VocMainActivity main;
    /**
     * The dialog shown by setUp; each test starts from it.
     */
    private AlertDialog planDialog;

    @Before
    public void setUp() throws Exception {
        words = ServedBooks.openWordStores(context);
        main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        main.findViewById(R.id.btn_plan).performClick();
        ShadowLooper.idleMainLooper();
        // the first visit asks for a plan
        planDialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The message of the newest alert dialog, where the due-day checks report.
     */
    private String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aPlanOfWordsPerDayGivesTodaysWordsToReciteAndASchedule() {
        // The dialog counts the book's nine words.
        assertEquals("9", text(planDialog.getWindow().getDecorView(), R.id.tv_total_words));
        // Accepting the default words-per-day plan marks the book as planned and shows the plan
        // page.
        planDialog.findViewById(R.id.plan_bt_ok).performClick();
        View plan = main.findViewById(R.id.layout_content);
        assertTrue(context.getSharedPreferences("PlanFragment", 0).getBoolean("BI000002PlannedAlready", false));
        assertEquals("20 new words a day", text(plan, R.id.textview_schedule_reminder));
        // The finish day, 64, is also the last day in the schedule below.
        assertEquals("At this pace you finish on day 64.", text(plan, R.id.textview_progress_reminder));

        main.findViewById(R.id.plan_bt_recite).performClick();
        Intent recite = shadowOf(main).getNextStartedActivity();
        // Content mode 1 with all nine words: 20 a day is more than the book holds, so today
        // covers it all.
        assertEquals(1, recite.getIntExtra("ContentMode", -1));
        assertEquals(Arrays.asList("book", "read", "learn", "word", "story", "weather", "market", "travel", "typhoon"),
                (ArrayList<?>) recite.getSerializableExtra("WordArray"));

        // reciting: remembered words go up a level, the next word follows
        VocContentActivity content = Robolectric.buildActivity(VocContentActivity.class, recite).setup().get();
        // Remember raises book from 0 to 1 and moves on to read.
        content.findViewById(R.id.content_btn_remember).performClick();
        assertEquals(1, words.getFamiliarity("book"));
        assertEquals("read", text(content.getWindow().getDecorView(), R.id.textview_word));

        main.findViewById(R.id.plan_bt_schedule).performClick();
        Intent scheduleIntent = shadowOf(main).getNextStartedActivity();
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, scheduleIntent).setup().get();
        // Idling 100 ms lets the schedule rows be added before they are counted.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        LinearLayout rows = schedule.findViewById(R.id.ll_scrollview);
        // days 1, 2, 4, 8, 16, 32 and 64, each followed by a delimiter
        assertEquals(14, rows.getChildCount());
        assertEquals("Day 1 (today)", text(rows.getChildAt(0), R.id.textview_day));
        assertEquals("9", text(rows.getChildAt(0), R.id.textview_level1));
        assertEquals("2", text(rows.getChildAt(2), R.id.textview_day));
        // All nine words are at level 1 on day 1 and at level 2 on day 2; days other than today
        // show just their number.
        assertEquals("9", text(rows.getChildAt(2), R.id.textview_level2));
    }

    @Test
    public void aDueDayPlanKeeps63DaysForReviewsAndAtLeastFiveNewWordsADay() {
        View dialog = planDialog.getWindow().getDecorView();
        // The second plan type shows the due-days field.
        dialog.findViewById(R.id.radio_plan_type2).performClick();
        EditText days = dialog.findViewById(R.id.edit_input_due_days);
        assertEquals(View.VISIBLE, days.getVisibility());

        // With 63 days kept for reviews, 63 leaves no day for new words, so it is refused.
        days.setText("63");
        days.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.msg_plan_due_days_too_small), lastMessage());

        days.setText("66");     // 9 words over 3 days would be 3 a day
        days.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 66 - 63 = 3 days for new words gives 9 / 3 = 3 a day, below the floor of 5.
        assertEquals("That is fewer than 5 new words a day; choose fewer days.", lastMessage());

        days.setText("65");
        days.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 65 - 63 = 2 days gives 9 / 2 = 4.5, rounded up to 5 new words today.
        assertEquals("Finish in 65 days", text(dialog, R.id.tv_due_day_info));
        assertEquals("Recite 5 new words today.", text(dialog, R.id.textview_custom_tip));

        dialog.findViewById(R.id.plan_bt_ok).performClick();
        View plan = main.findViewById(R.id.layout_content);
        assertEquals("5", text(plan, R.id.textview_new_words));
        assertEquals("Finish in 65 days", text(plan, R.id.textview_schedule_reminder));
        // The due days are stored under the key that begins with the book id.
        assertEquals(65, context.getSharedPreferences("PlanFragment", 0).getInt("BI000002DueDaysKey", -1));
    }
}
