/*
 * Follows a word book's statistics flow. Familiarity is recorded for three words, the member is
 * marked logged in, and the record tab's analyze button opens the statistics screen. The test
 * checks totals and per-level counts, then opens the second GEPT level's word list and marks a
 * word from its edit mode. Finally it returns a cancelled result so the statistics screen
 * recounts. The word stores are opened before each test and the word book is closed after it.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WordDatabase words;

    @Before
    public void setUp() throws Exception {
        words = ServedBooks.openWordStores(context);
    }

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsCountTheBooksLevelsAndOpenALevelsWordListToEdit() throws Exception {
        // Familiarity 7 is what counts as done here: the two words at 7 make the done count 2, and
        // the word at 3 is not counted.
        words.recordFamiliarity("book", 7);
        words.recordFamiliarity("market", 7);
        words.recordFamiliarity("read", 3);
        context.getSharedPreferences("MemberTag", 0).edit().putBoolean("IsLoggedIn", true).apply();

        // the word book's record tab opens its analysis
        VocMainActivity main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        main.findViewById(R.id.btn_record).performClick();
        // Idling lets the record tab's view appear before its analyze button is looked up.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn_voc_analyze).performClick();
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("9", text(statistics.getWindow().getDecorView(), R.id.textview_total_word_number));
        assertEquals("2", text(statistics.getWindow().getDecorView(), R.id.textview_done_word_number));
        // Percentages are whole numbers of the 9 words, cut down rather than rounded: 6 of 9 shows
        // 66%, and 1 of 9 shows 11%.
        assertEquals("6 words (66%)", text(statistics.getWindow().getDecorView(), R.id.textview_statistic_gept1));
        // mastered words counted in their levels: book (GEPT 1), market (GEPT 2)
        assertEquals(statistics.getString(R.string.bookshelf_word_format, 1), text(statistics.getWindow().getDecorView(), R.id.textview_done_gept2));
        assertEquals("1 words (11%)", text(statistics.getWindow().getDecorView(), R.id.textview_statistic_remember_level4));

        statistics.findViewById(R.id.btn_statistic_gept2).performClick();
        Intent list = shadowOf(statistics).getNextStartedActivity();
        assertEquals(WordListActivity.class.getName(), list.getComponent().getClassName());
        // The level's words travel to the list screen as a serializable ArrayList under
        // "WordArray".
        assertEquals(Arrays.asList("market", "travel", "typhoon"), (ArrayList<?>) list.getSerializableExtra("WordArray"));

        WordListActivity wordList = Robolectric.buildActivity(WordListActivity.class, list).setup().get();
        ExpandableListView groups = wordList.findViewById(R.id.expandableListView);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(1));

        wordList.findViewById(R.id.btn_edit).performClick();
        // Edit mode must be on before the bulb is visible. Child 1 of group 1 is expected to be
        // "typhoon", and its bulb sets that word's familiarity to 7.
        View typhoon = groups.getExpandableListAdapter().getChildView(1, 1, false, null, groups);
        assertEquals(View.VISIBLE, typhoon.findViewById(R.id.generic_btn_bulb).getVisibility());
        typhoon.findViewById(R.id.generic_btn_bulb).performClick();
        assertEquals(7, words.getFamiliarity("typhoon"));

        // Robolectric needs the list's result delivered by hand. The statistics screen then
        // recounts: done goes from 2 to 3, and 3 of 9 gives 33.33 percent.
        shadowOf(statistics).receiveResult(list, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("3", text(statistics.getWindow().getDecorView(), R.id.textview_done_word_number));
        assertTrue(text(statistics.getWindow().getDecorView(), R.id.textview_done_percent_number).startsWith("33.33"));
    }
}
