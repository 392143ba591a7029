/*
 * Runs the speed-up word quiz over GEPT level 1 from the word stores of ServedBooks, and answers
 * through the option list. Quiz options go into the "VocTestOptionsActivity" preferences before
 * the activity is built. optionIndex() finds a right or wrong option by comparing the first four
 * adapter items with the question word's short explanation. answer() clicks an item, then idles
 * the main looper for a second so that delayed work runs before the next check.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;


import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class MyWordsSpeedupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WordDatabase words;
    private MyWordsSpeedupActivity test;
    private ListView options;

    @Before
    public void setUp() throws Exception {
        // The word stores are opened before the activity is built, and getFamiliarity() reads from
        // this same WordDatabase.
        words = ServedBooks.openWordStores(context);
        // GEPT level 1, all words, 10 questions (the level has 9 words)
        context.getSharedPreferences("VocTestOptionsActivity", 0).edit()
                .putInt("TestMode", 0).putInt("GeptIndex", 0).putInt("TestScope", 0).putInt("TestQuestionCount", 0).apply();
        test = Robolectric.buildActivity(MyWordsSpeedupActivity.class).setup().get();
        // The list has five items: four meanings at 0 to 3, and a fifth at 4 that the test counts
        // as a skip.
        options = test.findViewById(R.id.listview1);
    }

    private String shown(int id) {
        return ((TextView) test.findViewById(id)).getText().toString();
    }

    /**
     * When right is true, this returns the first item equal to the meaning; when false, the first
     * item that differs; -1 if none matches.
     */
    private int optionIndex(boolean right) {
        String meaning = WordDatabaseHelper.getInstance().getShortExplain(shown(R.id.textview_question));
        for (int i = 0; i < 4; i++)
            if (meaning.equals(options.getAdapter().getItem(i)) == right)
                return i;
        return -1;
    }

    private void answer(int index) {
        shadowOf(options).performItemClick(index);
        // Idling one second runs work the activity posted with up to that delay, such as moving on
        // to the next question.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void rightAnswersMarkWordsRememberedWrongOnesLowerThemAndSkipsCount() {
        // Nine remain, not ten, because the level holds only nine words.
        assertEquals("9", shown(R.id.textview_remaining_count));
        assertEquals(5, options.getAdapter().getCount());

        String first = shown(R.id.textview_question);
        answer(optionIndex(true));
        // A right answer sets familiarity to 7, the value MyWordsTest counts as remembered.
        assertEquals(7, words.getFamiliarity(first));
        assertEquals("1", shown(R.id.textview_correct_count));

        String second = shown(R.id.textview_question);
        // The word is seeded at 3 with an earlier timestamp, so the wrong answer is seen lowering
        // it by one, to 2.
        words.recordFamiliarityAt(second, 3, "20200101080000");
        answer(optionIndex(false));
        assertEquals(2, words.getFamiliarity(second));
        assertEquals("1", shown(R.id.textview_wrong_count));

        answer(4);
        assertEquals("1", shown(R.id.textview_skip_count));
        // One right, one wrong and one skip make 3 answers, and 9 - 3 leaves 6 remaining.
        assertEquals("3", shown(R.id.textview_answer_count));
        assertEquals("6", shown(R.id.textview_remaining_count));
    }

    @Test
    public void theLastAnswerShowsTheWordsNewlyRememberedAndNoMoreQuestions() {
        // Nine right answers use up all nine words of the level, which brings up the statistics
        // dialog.
        for (int q = 0; q < 9; q++)
            answer(optionIndex(true));

        AlertDialog statistics = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = statistics.findViewById(R.id.textview_title);
        assertEquals("9 more words remembered!", title.getText().toString());
        assertEquals("9", ((TextView) statistics.findViewById(R.id.textview_done_words_count)).getText().toString());
        // Continue is disabled because no question is left.
        assertFalse(statistics.findViewById(R.id.btn_continue).isEnabled());

        statistics.findViewById(R.id.btn_reselect_scope).performClick();
        // Reselecting the scope sets RESULT_OK on the quiz.
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        assertEquals(View.VISIBLE, title.getVisibility());
    }
}
