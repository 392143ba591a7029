/*
 * Drives VocQuizActivity under Robolectric through the test book's chapters and checks what it
 * renders, what it stores and how it plays audio. Each chapter is opened from the catalogue by
 * ServedBooks. Rendered pages are read back from each WebView's last loadDataWithBaseURL call.
 * Stored answers come from the book's quiz-history SQLite file through QuizHistoryDao, and chapter
 * positions from the CounterStore file at ServedBooks.statePath. The media player and the parsed
 * time range are private, so they are reached by reflection, and renaming those members in
 * VocQuizActivity breaks these tests.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import tw.com.renberio.mebookv3.CounterStore;
import tw.com.renberio.mebookv3.QuizHistoryDao;
import tw.com.renberio.mebookv3.QuizRecord;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.stubserver.StubServer;

/** The quiz on the built-in test book BI000003 as the server stand-in serves it (data/books/BI000003.sql). */
@RunWith(RobolectricTestRunner.class)
public class VocQuizActivityTest {
    // the catalogue's rows: 0 is the heading "English Test"
    static final int GRAMMAR = 1, READING = 2, FILLIN = 3, LISTENING = 4, CONVERSATION = 5, DICTATION = 6;
    /**
     * Prefixes the quiz-history database name and names the folder the audio files are looked up
     * in, so answerRecord and the listening test both depend on it being the opened book's id.
     */
    static final String BOOK_ID = "BI000003";

    /**
     * Shared by every test; state written through it by one test is stopped from leaking into
     * server calls only by the StubServer.stop in tearDown.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Returns the HTML most recently passed to loadDataWithBaseURL on that WebView, as the
     * Robolectric shadow records it; a page loaded by URL is not seen here.
     */
    static String html(android.app.Activity activity, int webViewId) {
        WebView web = activity.findViewById(webViewId);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens and closes its own QuizHistoryDao on each call and maps a missing record to -1; by the
     * assertions below, a stored answer is 0 for a wrong choice and 1 for a right one.
     */
    private static int answerRecord(String menuId, String qid, Application app) {
        QuizHistoryDao history = new QuizHistoryDao(app, BOOK_ID + "-quizhistory.sqlite");
        history.open();
        QuizRecord record = history.findRecord(menuId, qid);
        history.close2();
        return record == null ? -1 : record.answer;
    }

    @Test
    public void readingQuizShowsAnswersRevealsAndMovesOn() throws Exception {
        TestCatalogActivity catalog = ServedBooks.openTestBook(app);
        VocQuizActivity quiz = ServedBooks.openChapter(catalog, GRAMMAR);
        assertEquals("Grammar set", text(quiz, R.id.textview_title));
        // the chapter's reminder comes first
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.layout_remind).getVisibility());
        assertTrue(html(quiz, R.id.webview_remind).contains("Mind the tense."));
        quiz.findViewById(R.id.btn_close_remind).performClick();
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.layout_remind).getVisibility());

        // independent question: a wrong choice is kept as wrong and the answer is shown
        assertTrue(html(quiz, R.id.webview_question).contains("She ___ to school every day."));
        // Row GRAMMAR (1) was opened because row 0 of the catalogue is the heading.
        ListView options = quiz.findViewById(R.id.listview1);
        assertEquals(4, options.getAdapter().getCount());
        assertEquals(View.GONE, quiz.findViewById(R.id.quiz_btn_analyze).getVisibility());
        // Choice 0 is (A) while the correct answer is (B), so it is stored as 0; the click at
        // index 1 must not replace it, which the stored 0 two lines below confirms.
        options.performItemClick(null, 0, 0);
        options.performItemClick(null, 1, 1);   // a second choice is ignored
        assertEquals("Correct answer: (B)", text(quiz, R.id.textview_correct_answer));
        assertEquals(0, answerRecord("01_01", "G1", app));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_btn_analyze).getVisibility());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_btn_keyword).getVisibility());
        // After show_text each option holds its English and Chinese text joined by CRLF, and the
        // question gets its translation after a br.
        quiz.findViewById(R.id.quiz_btn_show_text).performClick();
        assertEquals("walks\r\n走(三單)", options.getAdapter().getItem(1));
        assertTrue(html(quiz, R.id.webview_question).contains("She ___ to school every day.<br>她每天走路上學。"));

        // the next question, then back to the first
        assertFalse(quiz.findViewById(R.id.quiz_btn_prev).isEnabled());
        quiz.findViewById(R.id.quiz_btn_next).performClick();
        assertTrue(html(quiz, R.id.webview_question).contains("We ___ a movie last night."));
        assertEquals("see", options.getAdapter().getItem(0));
        quiz.findViewById(R.id.quiz_btn_prev).performClick();
        assertFalse(quiz.findViewById(R.id.quiz_btn_prev).isEnabled());
        assertEquals("", text(quiz, R.id.textview_correct_answer));
        assertEquals("walk", options.getAdapter().getItem(0));
        quiz.findViewById(R.id.quiz_bt_back).performClick();

        // integrated question on a passage of two paragraphs
        quiz = ServedBooks.openChapter(catalog, READING);
        // The options list is fetched again because the reading chapter is a new activity
        // instance.
        options = quiz.findViewById(R.id.listview1);
        assertEquals("When does Amy open her shop?", text(quiz, R.id.textview_sub_question));
        assertTrue(html(quiz, R.id.webview_question).contains("Amy has a small shop near the station.<br><br>She opens it at eight every morning."));
        assertEquals("At seven", options.getAdapter().getItem(0));
        // Revealing the answer does not block answering: the (B) click after it is still stored,
        // as 1 for right.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_btn_show_answer).getVisibility());
        quiz.findViewById(R.id.quiz_btn_show_answer).performClick();
        assertEquals("Correct answer: (B)", text(quiz, R.id.textview_correct_answer));
        options.performItemClick(null, 1, 1);
        assertEquals(1, answerRecord("01_02", "R1", app));
    }

    @Test
    public void keepsThePositionOfEachChapter() throws Exception {
        TestCatalogActivity catalog = ServedBooks.openTestBook(app);
        VocQuizActivity quiz = ServedBooks.openChapter(catalog, GRAMMAR);
        // Leaving from the second question (index 1) saves 1 under the chapter's menu id 01_01 in
        // the CounterStore file.
        quiz.findViewById(R.id.quiz_btn_next).performClick();
        quiz.findViewById(R.id.quiz_bt_back).performClick();
        assertTrue(quiz.isFinishing());

        CounterStore saved = new CounterStore();
        saved.load(ServedBooks.statePath(app));
        assertEquals(1, saved.getCount("01_01"));

        // Reopening starts on the saved question, so prev is enabled and the reminder shown on a
        // first visit stays hidden.
        quiz = ServedBooks.openChapter(catalog, GRAMMAR);
        assertTrue(html(quiz, R.id.webview_question).contains("We ___ a movie last night."));
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.layout_remind).getVisibility());
        assertTrue(quiz.findViewById(R.id.quiz_btn_prev).isEnabled());
    }

    @Test
    public void fillinAnswerIsCheckedWordByWordAgainstTheAlternatives() throws Exception {
        VocQuizActivity quiz = ServedBooks.openChapter(ServedBooks.openTestBook(app), FILLIN);
        // The fill-in chapter has two questions: after one next, next is disabled, so the second
        // question is the last one.
        quiz.findViewById(R.id.quiz_btn_next).performClick();
        assertFalse(quiz.findViewById(R.id.quiz_btn_next).isEnabled());
        assertEquals(View.GONE, quiz.findViewById(R.id.listview1).getVisibility());
        EditText fillin = quiz.findViewById(R.id.edittext_fillin);
        assertEquals(View.VISIBLE, fillin.getVisibility());
        assertTrue(html(quiz, R.id.webview_question).contains("I ___ ___ a book now."));

        View mark = quiz.findViewById(R.id.image_correctornot);
        // Each input is submitted with IME_ACTION_DONE. Blank input shows no mark. "'M READING"
        // gets the same drawable as "am reading", so case is not held against it and either
        // alternative of the first word matches. "is reading" and the lone "reading" get the other
        // drawable. The correct answer "am/'m+reading" lists the alternatives for one word with a
        // slash and joins the words with a plus.
        String[] inputs = {"  ", "'M READING", "am reading", "is reading", "reading"};
        int[] marks = {0, R.drawable.test_ic_answer02, R.drawable.test_ic_answer02, R.drawable.test_ic_answer03, R.drawable.test_ic_answer03};
        for (int i = 0; i < inputs.length; i++) {
            fillin.setText(inputs[i]);
            fillin.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(inputs[i], marks[i] == 0 ? View.INVISIBLE : View.VISIBLE, mark.getVisibility());
            if (marks[i] != 0) {
                assertEquals(inputs[i], marks[i], shadowOf(mark.getBackground()).getCreatedFromResId());
            }
        }
        assertEquals("Correct answer: am/'m+reading", text(quiz, R.id.textview_correct_answer));

        // answering the last question starts the chapter again next time
        CounterStore saved = new CounterStore();
        // Read back from the same state file that keepsThePositionOfEachChapter checks.
        saved.load(ServedBooks.statePath(app));
        assertEquals(0, saved.getCount("01_03"));
    }

    /**
     * Reads the private mediaPlayer field by reflection. The tests call it only after the looper
     * has run, and they fetch it again for each chapter because each chapter is a new activity.
     */
    private static MediaPlayer player(VocQuizActivity quiz) throws Exception {
        Field field = VocQuizActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(quiz);
    }

    /**
     * Advances the main looper's clock by ms, so the shadow player's position and any callbacks
     * the activity posted with a delay move forward together.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listeningQuizPlaysEachQuestionsTimeRange() throws Exception {
        TestCatalogActivity catalog = ServedBooks.openTestBook(app);
        // the downloaded audio files, of the lengths that data/audio.tsv gives them
        String[] audio = {"l1.mp3", "lp1.mp3", "l3.mp3"};
        // Each file must already exist in the book's folder under StorageHelper's storage path.
        // Its length is registered with ShadowMediaPlayer under its path, and the 10 is the
        // shadow's preparation delay in ms.
        int[] lengths = {3000, 5000, 2000};
        for (int i = 0; i < audio.length; i++) {
            File file = new File(String.format("%s/%s/%s", StorageHelper.getStoragePath(app), BOOK_ID, audio[i]));
            assertTrue(file.getPath(), file.isFile());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(lengths[i], 10));
        }

        // independent: "l1" is played from 0:01:0 to 0:02:5
        VocQuizActivity quiz = ServedBooks.openChapter(catalog, LISTENING);
        // Range 0:01:0 to 0:02:5 is 1000 to 2500 ms. After 20 ms the player has sought to 1000 and
        // is playing; after 2000 ms more it has stopped at 2500, with 50 ms allowed for the stop's
        // timing.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.image_listening_icon).getVisibility());
        play(20);
        MediaPlayer player = player(quiz);
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition(), 30);
        play(2000);
        assertFalse(player.isPlaying());
        assertEquals(2500, player.getCurrentPosition(), 50);

        ListView options = quiz.findViewById(R.id.listview1);
        assertEquals(3, options.getAdapter().getCount());
        options.performItemClick(null, 0, 0);
        assertEquals(1, answerRecord("01_04", "L1", app));
        quiz.findViewById(R.id.quiz_btn_show_text).performClick();
        assertEquals("Next to the park.\r\n在公園旁。", options.getAdapter().getItem(0));
        assertTrue(html(quiz, R.id.webview_question).contains("Where is the bank?<br><br>銀行在哪裡？"));
        // Repeat seeks back to the range start, 1000 ms, and plays again.
        quiz.findViewById(R.id.quiz_btn_repeat).performClick();
        play(10);
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition(), 30);
        // Leaving the screen stops playback on the same player instance.
        quiz.findViewById(R.id.quiz_bt_back).performClick();
        assertFalse(player.isPlaying());

        // integrated: the passage's range first, then the question's range of the same file
        quiz = ServedBooks.openChapter(catalog, CONVERSATION);
        // The integrated question plays the passage's range and then the question's range. The
        // position stays within tolerance of one run from 0, at about 20 and then 3000 ms, and
        // playback ends near 4000 ms, short of the 5000 ms registered for lp1.mp3.
        assertTrue(html(quiz, R.id.webview_question).contains("A talk about a trip."));
        assertEquals("Where did they go?", text(quiz, R.id.textview_sub_question));
        play(20);
        player = player(quiz);
        assertTrue(player.isPlaying());
        assertEquals(20, player.getCurrentPosition(), 20);
        play(3020);
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getCurrentPosition(), 60);
        play(1100);
        assertFalse(player.isPlaying());
        assertEquals(4000, player.getCurrentPosition(), 50);
        options = quiz.findViewById(R.id.listview1);
        options.performItemClick(null, 1, 1);
        assertEquals(0, answerRecord("01_05", "L2", app));
        assertEquals("Correct answer: (A)", text(quiz, R.id.textview_correct_answer));
        quiz.findViewById(R.id.quiz_bt_back).performClick();

        // fill-in: the text and the audio only, the whole file
        quiz = ServedBooks.openChapter(catalog, DICTATION);
        // Dictation shows no options, no fill-in box and no show-answer button, only the text and
        // the repeat button.
        assertTrue(html(quiz, R.id.webview_question).contains("Listen and write."));
        assertEquals(View.GONE, quiz.findViewById(R.id.listview1).getVisibility());
        assertEquals(View.GONE, quiz.findViewById(R.id.edittext_fillin).getVisibility());
        assertEquals(View.GONE, quiz.findViewById(R.id.quiz_btn_show_answer).getVisibility());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_btn_repeat).getVisibility());
        play(20);
        player = player(quiz);
        assertTrue(player.isPlaying());
        // With no time range the whole file plays: still playing at about 1920 ms and stopped by
        // 2120 ms, which matches the 2000 ms given to l3.mp3.
        play(1900);
        assertTrue(player.isPlaying());
        play(200);
        assertFalse(player.isPlaying());
    }

    @Test
    public void analysisKeywordAndExplanationPagesOpenFromTheQuestion() throws Exception {
        VocQuizActivity quiz = ServedBooks.openChapter(ServedBooks.openTestBook(app), READING);
        // The explain button starts GenericContentActivity, passing the chapter's explanation text
        // under ContentKey.
        quiz.findViewById(R.id.quiz_bt_menu_explain).performClick();
        Intent explain = shadowOf(quiz).getNextStartedActivity();
        assertEquals(GenericContentActivity.class.getName(), explain.getComponent().getClassName());
        assertEquals("Read and answer.", explain.getStringExtra("ContentKey"));

        ((ListView) quiz.findViewById(R.id.listview1)).performItemClick(null, 0, 0);
        // The analysis and keyword buttons stay hidden until a choice is made, so a choice is made
        // first.
        quiz.findViewById(R.id.quiz_btn_analyze).performClick();
        Intent analyze = shadowOf(quiz).getNextStartedActivity();
        // The started intent is built into a real QuizAnalyzeActivity, which shows that its extras
        // are enough to render the question's analysis.
        QuizAnalyzeActivity analysis = Robolectric.buildActivity(QuizAnalyzeActivity.class, analyze).setup().get();
        assertTrue(html(analysis, R.id.content_webview).contains("The passage says eight."));
        analysis.findViewById(R.id.common_bt_back).performClick();
        assertTrue(analysis.isFinishing());

        // the passage's keywords and the question's, with the phonetic syllabic n written as "\u0259n"
        quiz.findViewById(R.id.quiz_btn_keyword).performClick();
        // The keyword page joins the passage's keywords and the question's with a double br, and a
        // keyword may carry its phonetics in brackets.
        Intent keyword = shadowOf(quiz).getNextStartedActivity();
        QuizKeywordActivity keywords = Robolectric.buildActivity(QuizKeywordActivity.class, keyword).setup().get();
        assertTrue(html(keywords, R.id.content_webview).contains("shop<br><br>station [\u02c8ste\u026a\u0283\u0259n]"));
    }

    /**
     * Calls the private parseTimeRange by reflection and reads back the rangeStartMs and
     * rangeEndMs it sets. The fields keep their values between calls on the same activity, which
     * the second assertion below relies on.
     */
    private static int[] range(VocQuizActivity quiz, String timeRange) throws Exception {
        Method parse = VocQuizActivity.class.getDeclaredMethod("parseTimeRange", String.class);
        parse.setAccessible(true);
        parse.invoke(quiz, timeRange);
        Field start = VocQuizActivity.class.getDeclaredField("rangeStartMs");
        Field end = VocQuizActivity.class.getDeclaredField("rangeEndMs");
        start.setAccessible(true);
        end.setAccessible(true);
        return new int[] {start.getInt(quiz), end.getInt(quiz)};
    }

    @Test
    public void timeRangeIsReadAsMinuteSecondTenthPairs() throws Exception {
        // The activity is only built, not set up, because parseTimeRange is called directly.
        VocQuizActivity quiz = Robolectric.buildActivity(VocQuizActivity.class).get();
        // Each bound is minutes:seconds:tenths. 1:02:3 is 60000 + 2000 + 300 = 62300 ms, and
        // 10:05:0 is 600000 + 5000 = 605000 ms.
        assertArrayEquals(new int[] {62300, 605000}, range(quiz, "1:02:3-10:05:0"));
        assertArrayEquals(new int[] {62300, 605000}, range(quiz, "0:44:3"));   // no end: the range is kept
        // An empty string sets both fields to 0.
        assertArrayEquals(new int[] {0, 0}, range(quiz, ""));                 // none: the whole file
    }
}
