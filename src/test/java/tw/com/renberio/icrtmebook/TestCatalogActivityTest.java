/*
 * Drives the catalogue of a served test book, opened through ServedBooks: its chapter list, a
 * chapter's quiz, going home from the quiz, and the statistics screen. Each test builds its own
 * catalogue, and tearDown stops the StubServer after each test. Chapter positions and the
 * text-reading helper come from VocQuizActivityTest.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.stubserver.StubServer;

/** The catalogue of the built-in test book BI000003 as the server stand-in serves it, opened as the bookshelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class TestCatalogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void chosenChapterOpensItsQuizAndHomeClosesTheCatalog() throws Exception {
        TestCatalogActivity catalog = ServedBooks.openTestBook(app);
        assertEquals("English Test", VocQuizActivityTest.text(catalog, R.id.textview_title));
        ListView chapters = catalog.findViewById(R.id.listview1);
        // Seven rows, headings included; the Grammar row's name carries three leading spaces, so
        // it is compared untrimmed.
        assertEquals(7, chapters.getAdapter().getCount());
        TextView name = chapters.getAdapter().getView(VocQuizActivityTest.GRAMMAR, null, chapters).findViewById(R.id.textViewName);
        assertEquals("   Grammar", name.getText().toString());

        chapters.performItemClick(null, 0, 0);   // a heading has no questions
        assertNull(shadowOf(catalog).getNextStartedActivity());
        // Row 1 is a chapter: clicking it starts the quiz with the chapter's menu id and saves its
        // position as LatestChapterIndex in the preferences named by the book id.
        chapters.performItemClick(null, 1, 1);
        Intent quizIntent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(VocQuizActivity.class.getName(), quizIntent.getComponent().getClassName());
        assertEquals("01_01", quizIntent.getStringExtra("menu_id"));
        assertEquals(1, app.getSharedPreferences(VocQuizActivityTest.BOOK_ID, 0).getInt("LatestChapterIndex", -1));

        VocQuizActivity quiz = Robolectric.buildActivity(VocQuizActivity.class, quizIntent).setup().get();
        assertEquals("Grammar set", VocQuizActivityTest.text(quiz, R.id.textview_title));
        quiz.findViewById(R.id.quiz_bt_to_home).performClick();
        assertTrue(quiz.isFinishing());
        // Robolectric does not hand results back on its own, so the quiz's result code is given to
        // the catalogue by hand; the catalogue finishing shows that home closes both screens.
        shadowOf(catalog).receiveResult(quizIntent, shadowOf(quiz).getResultCode(), null);
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void statisticsShowTheCorrectAnswersOutOfTheChoiceQuestions() throws Exception {
        TestCatalogActivity catalog = ServedBooks.openTestBook(app);
        VocQuizActivity quiz = ServedBooks.openChapter(catalog, VocQuizActivityTest.GRAMMAR);
        ListView options = quiz.findViewById(R.id.listview1);
        options.performItemClick(null, 1, 1);   // right
        quiz.findViewById(R.id.quiz_btn_next).performClick();
        options.performItemClick(null, 2, 2);   // right
        quiz.findViewById(R.id.quiz_bt_back).performClick();
        // A new quiz is opened on another chapter; the grammar answers given before stay counted
        // for the statistics.
        quiz = ServedBooks.openChapter(catalog, VocQuizActivityTest.READING);
        ((ListView) quiz.findViewById(R.id.listview1)).performItemClick(null, 0, 0);   // wrong
        quiz.findViewById(R.id.quiz_bt_back).performClick();

        // out of the choice questions: 2 grammar, 1 reading, 1 listening, 1 conversation (fill-ins are not counted)
        catalog.findViewById(R.id.btn_Statistics).performClick();
        Intent statistics = shadowOf(catalog).getNextStartedActivity();
        TestingStatisticActivity screen = Robolectric.buildActivity(TestingStatisticActivity.class, statistics).setup().get();
        assertEquals("English Test", VocQuizActivityTest.text(screen, R.id.textview_bookname));
        assertEquals("2", VocQuizActivityTest.text(screen, R.id.textview_correct_count_number));
        assertEquals("5", VocQuizActivityTest.text(screen, R.id.textview_total_count_number));
        // 2 right out of 5 choice questions gives 2 / 5 = 40.00%, shown with two decimals.
        assertEquals("40.00%", VocQuizActivityTest.text(screen, R.id.textview_progress_percentage));
    }
}
