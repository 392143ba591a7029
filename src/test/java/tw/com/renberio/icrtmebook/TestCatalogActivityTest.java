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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestCatalogActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QuizBook.create(app);
    }

    private TestCatalogActivity openCatalog() {
        Intent intent = new Intent(app, TestCatalogActivity.class);
        intent.putExtra("BookID", QuizBook.BOOK_ID);
        intent.putExtra("BookDeliveryID", QuizBook.DELIVERY_ID);
        intent.putExtra("BookName", "Test Book");
        return Robolectric.buildActivity(TestCatalogActivity.class, intent).setup().get();
    }

    @Test
    public void chosenChapterOpensItsQuizAndHomeClosesTheCatalog() {
        TestCatalogActivity catalog = openCatalog();
        assertEquals("Test Book", VocQuizActivityTest.text(catalog, R.id.textview_title));
        ListView chapters = catalog.findViewById(R.id.listview1);
        assertEquals(3, chapters.getAdapter().getCount());
        TextView name = chapters.getAdapter().getView(1, null, chapters).findViewById(R.id.textViewName);
        assertEquals("   Reading", name.getText().toString());

        chapters.performItemClick(null, 0, 0);   // a heading has no questions
        assertNull(shadowOf(catalog).getNextStartedActivity());
        chapters.performItemClick(null, 1, 1);
        Intent quizIntent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(VocQuizActivity.class.getName(), quizIntent.getComponent().getClassName());
        assertEquals("01_01", quizIntent.getStringExtra("menu_id"));
        assertEquals(1, app.getSharedPreferences(QuizBook.BOOK_ID, 0).getInt("LatestChapterIndex", -1));

        VocQuizActivity quiz = Robolectric.buildActivity(VocQuizActivity.class, quizIntent).setup().get();
        assertEquals("Reading set", VocQuizActivityTest.text(quiz, R.id.textview_title));
        quiz.findViewById(R.id.quiz_bt_to_home).performClick();
        assertTrue(quiz.isFinishing());
        shadowOf(catalog).receiveResult(quizIntent, shadowOf(quiz).getResultCode(), null);
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void statisticsShowTheCorrectAnswersOutOfTheChoiceQuestions() {
        VocQuizActivity quiz = VocQuizActivityTest.startQuiz(app, "01_01");
        ListView options = quiz.findViewById(R.id.listview1);
        options.performItemClick(null, 1, 1);   // right
        quiz.findViewById(R.id.quiz_btn_next).performClick();
        options.performItemClick(null, 0, 0);   // right
        quiz.findViewById(R.id.quiz_btn_next).performClick();
        options.performItemClick(null, 0, 0);   // wrong
        quiz.finish();

        TestCatalogActivity catalog = openCatalog();
        catalog.findViewById(R.id.btn_Statistics).performClick();
        Intent statistics = shadowOf(catalog).getNextStartedActivity();
        TestingStatisticActivity screen = Robolectric.buildActivity(TestingStatisticActivity.class, statistics).setup().get();
        assertEquals("Test Book", VocQuizActivityTest.text(screen, R.id.textview_bookname));
        assertEquals("2", VocQuizActivityTest.text(screen, R.id.textview_correct_count_number));
        assertEquals("5", VocQuizActivityTest.text(screen, R.id.textview_total_count_number));
        assertEquals("40.00%", VocQuizActivityTest.text(screen, R.id.textview_progress_percentage));
    }
}
