/*
 * Tests the word book's catalogue and the unit, content and search screens it opens. setUp opens
 * the word stores through ServedBooks, builds VocMainActivity on the word book and idles the main
 * looper so the catalogue is filled; tearDown closes the book. UNIT1 holds the first unit's five
 * words in the order the content screen receives them, and VocPracticeTest reuses it.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class VocCatalogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The opened book's word store, whose familiarity levels show what the screens record.
     */
    private WordDatabase words;
    private VocMainActivity main;
    private ListView catalogue;

    /**
     * The words of the unit Reading and Learning, in the order they reach the content screen.
     */
    static final String[] UNIT1 = {"book", "read", "learn", "word", "story"};

    @Before
    public void setUp() throws Exception {
        words = ServedBooks.openWordStores(context);
        main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        ShadowLooper.idleMainLooper();
        catalogue = main.findViewById(R.id.listview1);
    }

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    /**
     * Builds the row afresh from the adapter, so it reflects the list as it is now, and trims any
     * padding around the label.
     */
    private String row(int position) {
        View view = catalogue.getAdapter().getView(position, null, catalogue);
        return ((TextView) view.findViewById(R.id.textview_catalog_item)).getText().toString().trim();
    }

    @Test
    public void catalogueOpensAUnitsWordsWhereTheirBulbsMarkThemRemembered() {
        // Three rows: the chapter Basic Words followed by its two units, as the folding at the end
        // shows.
        assertEquals(3, catalogue.getAdapter().getCount());
        assertEquals(Arrays.asList("Basic Words", "Reading and Learning", "Out and About"), Arrays.asList(row(0), row(1), row(2)));

        shadowOf(catalogue).performItemClick(1);
        Intent unitIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(VocUnitActivity.class.getName(), unitIntent.getComponent().getClassName());
        // Clicking a unit also makes it CatalogManager's current entry.
        assertEquals("Reading and Learning", CatalogManager.getInstance().getCurrent().label);

        VocUnitActivity unit = Robolectric.buildActivity(VocUnitActivity.class, unitIntent).setup().get();
        ListView list = unit.findViewById(R.id.listview1);
        assertEquals(5, list.getAdapter().getCount());
        // The bulb marks the first word, book, as remembered once the dialog is confirmed, which
        // sets it straight to 7, the top level.
        list.getAdapter().getView(0, null, list).findViewById(R.id.unit_btn_bulb).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7, words.getFamiliarity("book"));

        shadowOf(list).performItemClick(2);
        Intent content = shadowOf(unit).getNextStartedActivity();
        assertEquals(VocContentActivity.class.getName(), content.getComponent().getClassName());
        // The content screen gets the whole unit's word list and the clicked word's index, 2,
        // which is learn.
        assertEquals(Arrays.asList(UNIT1), (ArrayList<?>) content.getSerializableExtra("WordArray"));
        assertEquals(2, content.getIntExtra("WordIndex", -1));

        // a chapter folds away its units
        shadowOf(catalogue).performItemClick(0);
        // Folding leaves only the chapter row, from 3 rows down to 1.
        assertEquals(1, catalogue.getAdapter().getCount());
    }

    @Test
    public void aUnitsExamButtonOpensTheQuizOnItsQuestionsAndTheRecordCountsTheExams() {
        // Row 2 is the unit Out and About; its quiz button starts the exam with menu id 01_02.
        catalogue.getAdapter().getView(2, null, catalogue).findViewById(R.id.catalog_btn_quiz).performClick();
        Intent exam = shadowOf(main).getNextStartedActivity();
        assertEquals("01_02", exam.getStringExtra("menu_id"));
        VocQuizActivity quiz = Robolectric.buildActivity(VocQuizActivity.class, exam).setup().get();
        assertEquals("Out and About", VocQuizActivityTest.text(quiz, R.id.textview_title));
        assertTrue(VocQuizActivityTest.html(quiz, R.id.webview_question).contains("We buy fish at the ___."));
        ((ListView) quiz.findViewById(R.id.listview1)).performItemClick(null, 2, 2);
        // Going back after one answer keeps that answer in the record.
        quiz.findViewById(R.id.quiz_bt_back).performClick();

        // the record tab: the book's 4 exam questions, all with choices, and the one answered right
        main.findViewById(R.id.btn_record).performClick();
        ShadowLooper.idleMainLooper();
        View record = main.findViewById(R.id.layout_content);
        // Total and answered both read 4 because each of the book's four questions has choices;
        // correct reads 1 from the single answer above.
        assertEquals("4", ((TextView) record.findViewById(R.id.tv_quiz_total)).getText().toString());
        assertEquals("4", ((TextView) record.findViewById(R.id.tv_quiz_answer_count)).getText().toString());
        assertEquals("1", ((TextView) record.findViewById(R.id.tv_quiz_correct_count)).getText().toString());
    }

    @Test
    public void searchFromTheCatalogueMovesToTheTypedWordAndOpensItAmongItsUnitsWords() {
        main.findViewById(R.id.catalog_bt_search).performClick();
        VocSearchActivity search = Robolectric.buildActivity(VocSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = search.findViewById(R.id.listview1);
        // The search list holds all nine words of the book.
        assertEquals(9, list.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.edittext_input)).setText("TY");
        // TY matches typhoon regardless of case and selects it, the ninth word at position 8.
        assertEquals(8, list.getSelectedItemPosition());

        shadowOf(list).performItemClick(8);
        Intent content = shadowOf(search).getNextStartedActivity();
        assertEquals(VocContentActivity.class.getName(), content.getComponent().getClassName());
        // The content screen opens in the word's own unit, with that unit's four words and typhoon
        // at index 3.
        assertEquals("Out and About", content.getStringExtra("UnitName"));
        assertEquals(Arrays.asList("weather", "market", "travel", "typhoon"), (ArrayList<?>) content.getSerializableExtra("WordArray"));
        assertEquals(3, content.getIntExtra("WordIndex", -1));
    }

    @Test
    public void wordLevelsStepBetween0And7AndThePlayRangeShowsOneLevel() {
        // Levels are set directly, with a fixed time stamp, before the unit screen loads: book at
        // 6 and read at the top level 7.
        words.recordFamiliarityAt("book", 6, "20200101080000");
        words.recordFamiliarityAt("read", 7, "20200101080000");
        shadowOf(catalogue).performItemClick(1);
        VocUnitActivity unit = Robolectric.buildActivity(VocUnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = unit.findViewById(R.id.listview1);
        // Edit mode replaces each word's bulb with level buttons.
        unit.findViewById(R.id.unit_btn_edit_familiarity).performClick();

        View book = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, book.findViewById(R.id.unit_btn_bulb).getVisibility());
        book.findViewById(R.id.unit_btn_inc_level).performClick();
        assertEquals(7, words.getFamiliarity("book"));
        book = list.getAdapter().getView(0, null, list);
        // One step takes book from 6 to 7, the top, so its increase button turns off; learn at row
        // 2, still at 0, cannot go lower.
        assertFalse(book.findViewById(R.id.unit_btn_inc_level).isEnabled());
        assertFalse(list.getAdapter().getView(2, null, list).findViewById(R.id.unit_btn_dec_level).isEnabled());

        // play range "Level 7": only the remembered words
        unit.findViewById(R.id.unit_btn_play_range).performClick();
        // Item 9 of the play-range dialog is Level 7, saved as PlayRange 7; only book and read are
        // at that level, hence 2 rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(7, context.getSharedPreferences("VocUnitActivity", 0).getInt("PlayRange", -1));

        // reset puts the shown words back to level 0
        unit.findViewById(R.id.unit_btn_reset_familiarity).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Reset lowers only the words shown in the range, book and read, back to 0.
        assertEquals(0, words.getFamiliarity("book"));
        assertEquals(0, words.getFamiliarity("read"));
    }
}
