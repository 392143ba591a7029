/*
 * Checks the record tab of VocMainActivity for the word book: the word counts, the year spinner,
 * this week's progress line chart and the button to StatisticsActivity. setUp stores familiarity
 * levels for three words and a progress row in the book's StudyProgressDb before the activity is
 * built, and tearDown closes the word book.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import tw.com.renberio.mebookv3.StudyProgressDb;
import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class VocRecordTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Intent book;

    @Before
    public void setUp() throws Exception {
        WordDatabase words = ServedBooks.openWordStores(context);
        book = ServedBooks.openWordBook(context);
        // All three words share one timestamp, and their levels add up to 7 + 3 + 4 = 14.
        words.recordFamiliarityAt("book", 7, "20200105080000");
        words.recordFamiliarityAt("read", 3, "20200105080000");
        words.recordFamiliarityAt("learn", 4, "20200105080000");
        // the book's study record knows of 10 of those 14 levels
        StudyProgressDb progress = new StudyProgressDb(context, book.getStringExtra("BookID") + "-progress.sqlite");
        // The progress database is named from the BookID extra of the intent the activity is later
        // built with, so both refer to the same book.
        progress.openDatabase();
        progress.recordProgress("20200105", 10);
        progress.closeDatabase();
    }

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void recordShowsTheWordCountsAndThisWeeksProgressChart() {
        VocMainActivity main = Robolectric.buildActivity(VocMainActivity.class, book).setup().get();
        main.findViewById(R.id.btn_record).performClick();
        // Runs the main looper so the record tab finishes filling its views before they are read.
        ShadowLooper.idleMainLooper();
        View record = main.findViewById(R.id.layout_content);
        assertEquals("1", text(record, R.id.tv_done_words));
        assertEquals("3", text(record, R.id.tv_familiar_words));
        assertEquals("9", text(record, R.id.tv_total_words));
        assertEquals(2, ((Spinner) record.findViewById(R.id.spinner_year)).getAdapter().getCount());

        // opening the book brought the record up to the words' levels: 14 of 9 x 7 today
        LineChart chart = record.findViewById(R.id.chart_line);
        // The chart has seven x labels, one for each day of the week, and one entry for each day
        // up to today; DAY_OF_WEEK counts from 1. Today's entry is 14 of 9 words times 7 levels,
        // 100 × 14 / 63 ≈ 22.2 percent, on an axis capped at 100.
        assertEquals(7, chart.getData().getXVals().size());
        List<Entry> days = chart.getData().getDataSetByIndex(0).getYVals();
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), days.size());
        assertEquals(100f * 14 / 63, days.get(days.size() - 1).getVal(), 0.01f);
        assertEquals(100f, chart.getAxisLeft().getAxisMaxValue(), 0f);

        record.findViewById(R.id.btn_voc_analyze).performClick();
        Intent analyze = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), analyze.getComponent().getClassName());
        // The statistics screen is asked to hide its word-list button.
        assertTrue(analyze.getBooleanExtra("HideWordListButton", false));
    }
}
