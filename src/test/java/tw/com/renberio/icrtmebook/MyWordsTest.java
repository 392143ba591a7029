/*
 * Checks MyWordsActivity's listing and edit mode, and the first answer in its word test. Every
 * test starts from eleven words: the ten in WORDS at familiarity 2 and "apple" at 7, all recorded
 * with the same earlier timestamp. The list groups words by initial. Edit mode's bulb button marks
 * a word remembered at 7. The word test asks about words not yet remembered and raises a word by
 * one on a right answer.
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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

import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class MyWordsTest {
    /**
     * Their initials, plus A for "apple", give the eight groups A B L M R S T W.
     */
    private static final String[] WORDS = {"book", "read", "learn", "word", "music", "listen", "story", "weather", "market", "travel"};
    private final Context context = RuntimeEnvironment.getApplication();
    private WordDatabase words;

    @Before
    public void setUp() throws Exception {
        words = ServedBooks.openWordStores(context);
        // studied on an earlier day, so that today's answers move them
        for (String w : WORDS)
            words.recordFamiliarityAt(w, 2, "20200101080000");
        words.recordFamiliarityAt("apple", 7, "20200101080000");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void myWordsAreListedByInitialAndEditModeMarksThemRemembered() {
        MyWordsActivity myWords = Robolectric.buildActivity(MyWordsActivity.class).setup().get();
        View root = myWords.getWindow().getDecorView();
        // 11 is the ten words plus "apple"; the single remembered word is "apple", at 7.
        assertEquals("My words: 11", text(root, R.id.textview_my_words_count));
        assertEquals("Remembered: 1", text(root, R.id.textview_my_remembered_words_count));
        ExpandableListView list = myWords.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(8, adapter.getGroupCount());               // A B L M R S T W
        // Group 1 is B, and "book" is its only child.
        assertEquals("book", adapter.getChild(1, 0));

        // a word's details from the word level table
        list.expandGroup(1);
        // The click takes a flat position, so the packed child position is converted after the
        // group is expanded.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.textview_content)).getText().toString().contains("n. 書"));
        info.dismiss();

        // Outside edit mode the bulb button is hidden.
        assertEquals(View.GONE, adapter.getChildView(1, 0, false, null, list).findViewById(R.id.generic_btn_bulb).getVisibility());
        myWords.findViewById(R.id.btn_edit).performClick();
        // The child view is taken again after edit mode is switched on, so it reflects the new
        // mode: the explanation is hidden.
        View book = adapter.getChildView(1, 0, false, null, list);
        assertEquals(View.GONE, book.findViewById(R.id.textview_word_explain).getVisibility());
        book.findViewById(R.id.generic_btn_bulb).performClick();
        myWords.findViewById(R.id.btn_ok).performClick();
        // Bulb then OK moves "book" from 2 to 7, and the remembered count rises to 2.
        assertEquals(7, words.getFamiliarity("book"));
        assertEquals("Remembered: 2", text(root, R.id.textview_my_remembered_words_count));
    }

    @Test
    public void wordTestAsksTheMeaningsOfTheWordsNotYetRemembered() {
        MyWordsActivity myWords = Robolectric.buildActivity(MyWordsActivity.class).setup().get();
        // The test button is enabled here, while ten of the words are not yet remembered.
        assertTrue(myWords.findViewById(R.id.btn_word_test).isEnabled());
        myWords.findViewById(R.id.btn_word_test).performClick();
        Intent next = shadowOf(myWords).getNextStartedActivity();
        assertEquals(MyWordsTestActivity.class.getName(), next.getComponent().getClassName());

        MyWordsTestActivity test = Robolectric.buildActivity(MyWordsTestActivity.class, next).setup().get();
        String question = text(test.getWindow().getDecorView(), R.id.textview_question);
        // WordPool gives the meaning the right option must equal; the loop keeps the last matching
        // index among items 0 to 3.
        String meaning = WordPool.getInstance().translate(question);
        ListView options = test.findViewById(R.id.listview1);
        int right = -1;
        for (int i = 0; i < 4; i++)
            if (meaning.equals(options.getAdapter().getItem(i)))
                right = i;
        shadowOf(options).performItemClick(right);
        // A right answer raises the word from 2 to 3.
        assertEquals(3, words.getFamiliarity(question));
        assertEquals(View.VISIBLE, test.findViewById(R.id.layout_response).getVisibility());
        // Once answered, the response layout shows and the show-answer button is disabled.
        assertFalse(test.findViewById(R.id.practice_btn_show_answer).isEnabled());
    }
}
