/*
 * Checks the SQLite-backed stores against fresh files under Robolectric: word familiarity and how
 * it feeds study progress, progress totals by date, word groups, the word book, bookmarks and quiz
 * history. Each test opens its own store with the application context and a file name of its own.
 * In the first test the progress store is opened before the word database, and the familiarity
 * changes then show up in today's progress total.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds today's date key as four-digit year, month and day; Calendar.MONTH counts from 0,
     * hence the + 1.
     */
    private static String today() {
        Calendar cal = Calendar.getInstance();
        return String.format("%4d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void wordDatabaseKeepsFamiliarityAndRecordsStudyProgress() {
        // Opened before the word database so today's total below can be read from it.
        StudyProgressDb progress = new StudyProgressDb(context, "B2-progress.sqlite");
        progress.openDatabase();
        WordDatabase words = new WordDatabase(context);
        words.open();

        assertEquals(1, words.increaseFamiliarity("apple", true));
        assertEquals(1, words.increaseFamiliarity("apple", true));   // once a day
        // Passing false raises it again the same day, from 1 to 2.
        assertEquals(2, words.increaseFamiliarity("apple", false));
        assertTrue(words.recordFamiliarity("apple", 7));
        // A second record the same day is refused, and the value stays at 7, which counts as
        // mastered.
        assertFalse(words.recordFamiliarity("apple", 8));
        assertEquals(7, words.getFamiliarity("apple"));
        assertEquals(1, words.countMastered());
        assertEquals(6, words.decreaseFamiliarity("apple", false));
        // The decrease to 6 with false already counts as today's lowering.
        assertEquals(-1, words.decreaseFamiliarity("apple", true));  // already lowered today
        assertEquals(0, words.getFamiliarity("pear"));

        // Today's total equals the net gain 0 → 1 → 2 → 7 → 6, and the 4 changes are those four
        // steps; the refused calls add nothing.
        assertEquals(6, progress.getTotalProgress(today()));
        assertEquals(4, words.getChangeCount());
        progress.closeDatabase();
    }

    @Test
    public void studyProgressSumsPointsUpToADate() {
        StudyProgressDb progress = new StudyProgressDb(context, "B1-progress.sqlite");
        progress.openDatabase();
        assertFalse(progress.hasRecords());

        assertTrue(progress.recordProgress("20230105", 3));
        // Two records on the same date are both kept and summed.
        assertTrue(progress.recordProgress("20230105", 2));
        assertTrue(progress.recordProgress("20240110", 4));
        // A date key of four characters is refused.
        assertFalse(progress.recordProgress("2024", 1));

        assertTrue(progress.hasRecords());
        // Totals run up to and including the given date: 3 + 2 = 5 before the new year, plus 4 on
        // its day makes 9; years list newest first.
        assertEquals(5, progress.getTotalProgress("20231231"));
        assertEquals(9, progress.getTotalProgress("20240110"));
        assertEquals(Arrays.asList("2024", "2023"), progress.getYearList());
    }

    @Test
    public void wordGroupsKeepTheirWordsUnderRenames() {
        WordGroupStore groups = new WordGroupStore(context, "B1-wordgroups.sqlite");
        groups.open();

        assertTrue(groups.addGroup("Fruit"));
        // Adding an existing name still reports success but lists the group once; setItems on an
        // unknown group fails.
        assertTrue(groups.addGroup("Fruit"));
        assertEquals(Arrays.asList("Fruit"), groups.getGroupNames());
        assertTrue(groups.setItems("Fruit", "apple;pear"));
        assertFalse(groups.setItems("Nuts", "walnut"));

        // Renaming to the same name fails; a real rename moves the items to the new name.
        assertFalse(groups.renameGroup("Fruit", "Fruit"));
        assertTrue(groups.renameGroup("Fruit", "Food"));
        assertNull(groups.getItems("Fruit"));
        assertEquals("apple;pear", groups.getItems("Food"));

        assertTrue(groups.removeGroup("Food"));
        assertTrue(groups.getGroupNames().isEmpty());
        groups.close4();
    }

    @Test
    public void wordBookListsItsWordsOnce() {
        WordBankManager book = new WordBankManager(context, "B1-wordbook.sqlite");
        book.open();

        assertTrue(book.addWord("pear"));
        assertTrue(book.addWord("apple"));
        // A repeated word reports success but is stored once; the words come back sorted and
        // joined by ";".
        assertTrue(book.addWord("apple"));
        assertEquals(2, book.getWordCount());
        assertEquals("apple;pear", book.getAllWords());
        assertTrue(book.removeWord("apple"));
        assertFalse(book.containsWord("apple"));
        assertTrue(book.deleteAll());
        assertEquals(0, WordBankManager.getInstance().getWordCount());
    }

    @Test
    public void bookmarksAreKeptPerBookAndLeaf() {
        BookmarkStore leaves = new BookmarkStore(context, "large-bookmarks.sqlite");
        leaves.open();
        // After open, getInstance returns this same store.
        assertSame(leaves, BookmarkStore.getInstance());
        assertNull(leaves.getBookmark("B1", 0));
        assertTrue(leaves.setBookmark("B1", 0, "{1, 3}"));
        // Setting a bookmark again for the same book and leaf replaces it; other leaves and books
        // are kept apart.
        assertTrue(leaves.setBookmark("B1", 0, "{2}"));
        assertTrue(leaves.setBookmark("B1", 1, "{5}"));
        assertEquals("{2}", leaves.getBookmark("B1", 0));
        assertEquals("{5}", leaves.getBookmark("B1", 1));
        assertNull(leaves.getBookmark("B2", 0));
        leaves.close();

        BookmarkManager pages = new BookmarkManager(context, "bookmarks.sqlite");
        pages.open();
        assertTrue(pages.saveBookmark("B1", "{4}"));
        assertTrue(pages.saveBookmark("B1", "{4, 6}"));
        assertEquals("{4, 6}", pages.getBookmark("B1"));
        assertNull(pages.getBookmark("B2"));
        pages.close();
    }

    @Test
    public void quizHistoryKeepsTheLastAnswerPerQuestion() {
        QuizHistoryDao history = new QuizHistoryDao(context, "B1-quizhistory.sqlite");
        history.open();

        assertTrue(history.saveAnswer("M1", "Q1", 1));
        assertTrue(history.saveAnswer("M1", "Q2", 0));
        // A second answer to the same question replaces the first, so two questions remain, both
        // correct; an empty first key is refused.
        assertTrue(history.saveAnswer("M1", "Q2", 1));
        assertFalse(history.saveAnswer("", "Q3", 1));

        assertEquals(2, history.countAll());
        assertEquals(2, history.countCorrect());
        assertEquals(1, history.findRecord("M1", "Q2").answer);
        assertNull(history.findRecord("M2", "Q1"));
        history.close2();
    }
}
