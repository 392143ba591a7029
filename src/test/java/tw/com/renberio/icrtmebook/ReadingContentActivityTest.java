/*
 * Drives the reading screen end to end under Robolectric: each test downloads a book from the
 * StubServer started in setUp, opens its catalogue, clicks a list item and builds
 * ReadingContentActivity from the intent the catalogue starts. Assertions read the reader's state
 * through the HTML last loaded into its WebView, its title view and the selected or enabled state
 * of its buttons. Screens the reader launches are built by hand from the intent it started, and
 * their results are handed back through receiveResult. The TextCursor and AudioCursor singletons
 * carry the reading position, so tearDown resets them and stops the server.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ralvotra.icrt.test1.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.TextCursor;
import tw.com.renberio.stubserver.StubServer;

/** The served reading books, downloaded and opened as the bookshelf opens them: catalogue, then reader. */
@RunWith(RobolectricTestRunner.class)
public class ReadingContentActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server has to run before any helper downloads a book; tearDown stops it after each
        // test.
        StubServerSupport.start(context);
    }

    @After
    public void tearDown() {
        // Both cursors are shared through getInstance, so resetting them keeps one test's reading
        // position out of the next.
        TextCursor.getInstance().reset();
        AudioCursor.getInstance().reset();
        StubServer.stop();
    }

    // Flash Reading, built into a new user's shelf: Reading 1 (sentences 0, 1) and Reading 2 (sentence 2)
    private ReadingContentActivity openText(int position) throws Exception {
        // Position 1 opens Reading 1 and position 2 opens Reading 2, as the tests that call this
        // show.
        Intent open = ServedBooks.item(ServedBooks.catalogue("BI000001", "DI000001", "Flash Reading", 1).get(), position);
        return Robolectric.buildActivity(ReadingContentActivity.class, open).setup().get();
    }

    // the trial of Coffee Break English (large book): Ordering Coffee (6 s audio), At the Coffee Shop (20 min audio)
    private ReadingContentActivity openLarge(int position) throws Exception {
        Intent open = ServedBooks.item(ServedBooks.catalogue("B0000002_50", "D0000002", "Coffee Break English", 7).get(), position);
        String folder = StorageHelper.getStoragePath(context) + "/B0000002_50/";
        // The durations are registered on Robolectric's media player for both audio files in the
        // book's storage folder before the activity is built, so the player reports 6000 ms and
        // 1200000 ms (20 minutes); the second MediaInfo argument is the preparation delay, zero
        // here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "B1_order.mp3"), new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "B1_shop.mp3"), new ShadowMediaPlayer.MediaInfo(1200000, 0));
        return Robolectric.buildActivity(ReadingContentActivity.class, open).setup().get();
    }

    private static String page(Activity activity) {
        // Reads the HTML that the activity last passed to loadDataWithBaseURL on its content
        // WebView.
        WebView webView = activity.findViewById(R.id.content_webview);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textview_title)).getText().toString();
    }

    /**
     * Builds the span the reader wraps around a highlighted word, for example mark("ebafc9",
     * "today") gives <span style="background-color:#ebafc9;">today</span>.
     */
    private static String mark(String color, String word) {
        return "<span style=\"background-color:#" + color + ";\">" + word + "</span>";
    }

    private static void click(Activity activity, int id) {
        // Idling the main looper after the click runs the work the click posted, so assertions see
        // the new page, dialog or started intent.
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent nextStarted(Activity activity) {
        // Pops the next intent the activity started; each call consumes one, so it is called once
        // per launched screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensEachServedReadingBookFromItsCatalogueIntoTheReader() throws Exception {
        // Each row holds book ID, delivery ID, book type and the title expected for catalogue item
        // 1; the ID is also passed as the book name, and type 7 is the large book.
        String[][] books = {{"BI000001", "DI000001", "1", "Reading 1 The Weather"},
                {"B0000001_50", "D0000001", "1", "Lesson 1 Hello"}, {"B0000002_50", "D0000002", "7", "Ordering Coffee"}};
        for (String[] book : books) {
            ActivityController<ReadingCatalogActivity> catalogue = ServedBooks.catalogue(book[0], book[1], book[0], Integer.parseInt(book[2]));
            ActivityController<ReadingContentActivity> reader = Robolectric.buildActivity(ReadingContentActivity.class,
                    ServedBooks.item(catalogue.get(), 1)).setup();
            assertEquals(book[3], title(reader.get()));
            // Every opened item must show a bold current sentence and at least one word in the
            // ebafc9 highlight.
            assertTrue(book[0], page(reader.get()).contains("<b>"));
            assertTrue(book[0], page(reader.get()).contains("<span style=\"background-color:#ebafc9;\">"));  // TINFO's words
            // Tearing down both activities before the next row keeps one book's screens from
            // running while the next book is opened.
            reader.pause().stop().destroy();
            catalogue.pause().stop().destroy();
        }
    }

    @Test
    public void showsTheItemWithWordsHighlightedByTheChosenLevelAndMovesBetweenSentences() throws Exception {
        ReadingContentActivity reader = openText(1);

        assertEquals("Reading 1 The Weather", title(reader));
        String html = page(reader);
        // word frequency levels: weather 2, sunny 3, today 1, typhoon 4, week 1; the full stop stays outside the mark
        assertTrue(html, html.contains("<b>The " + mark("ff9974", "weather") + " is " + mark("d8bd00", "sunny")
                + " in Taipei " + mark("ebafc9", "today") + ".</b><br>今天台北天氣晴朗。"));
        // The sentence that is not current sits in a plain paragraph, while the current one is
        // bold with its translation after a line break.
        assertTrue(html.contains("<p>A " + mark("a8cc33", "typhoon") + " may come next " + mark("ebafc9", "week") + ".</p>"));

        // GEPT levels: weather 1, typhoon 2
        click(reader, R.id.btn_word_level);
        // Item 1 of the level dialog selects GEPT, which recolours weather from level 2 to level 1
        // and typhoon from 4 to 2; the choice is stored as LastWordLevelType 1 in the
        // ReadingContentActivity preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        html = page(reader);
        assertTrue(html.contains("The " + mark("ebafc9", "weather") + " is"));
        assertTrue(html.contains("A " + mark("ff9974", "typhoon") + " may"));
        assertEquals(1, reader.getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE)
                .getInt("LastWordLevelType", 0));

        // Next from sentence 0 makes sentence 1, the typhoon line, the bold one.
        click(reader, R.id.btn_next_sentence);
        assertTrue(page(reader).contains("<b>A "));
        // The next step crosses into Reading 2, whose first sentence is sentence 2 of the book.
        click(reader, R.id.btn_next_sentence);
        assertEquals("Reading 2 The Market", title(reader));
        assertTrue(page(reader).contains("<b>The " + mark("ebafc9", "night") + " " + mark("ff9974", "markets") + " open at six.</b>"));
        // Sentence 2 is the last, so a further next leaves the cursor at 2.
        click(reader, R.id.btn_next_sentence);
        assertEquals(2, TextCursor.getInstance().getCount());
        click(reader, R.id.btn_previous_sentence);
        assertEquals("Reading 1 The Weather", title(reader));

        // onPause stores the current sentence in a preferences file named after the book ID, so
        // LastSentence reads 1 after stepping back.
        reader.onPause();
        assertEquals(1, reader.getSharedPreferences("BI000001", Context.MODE_PRIVATE).getInt("LastSentence", -1));
    }

    @Test
    public void playsTheSentenceRangeAndGoesOnToTheNext() throws Exception {
        ReadingContentActivity reader = openLarge(1);
        assertEquals("Ordering Coffee", title(reader));

        // Play selects the button while playing, and a second click clears it.
        click(reader, R.id.btn_play);
        assertTrue(reader.findViewById(R.id.btn_play).isSelected());
        // 3000 ms takes playback past 2500 ms, where the first range ends.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // the first sentence ends at 0:02.5, the reader goes on with the second one
        assertTrue(page(reader).contains("<b>For here or to go?</b>"));
        click(reader, R.id.btn_play);
        assertFalse(reader.findViewById(R.id.btn_play).isSelected());
    }

    @Test
    public void theWholeArticleSettingPlaysOnAndTheSleepTimerStopsIt() throws Exception {
        ReadingContentActivity reader = openLarge(2);
        assertEquals("At the Coffee Shop", title(reader));

        click(reader, R.id.btn_setting);
        Intent intent = nextStarted(reader);
        // The settings screen is built from the intent the reader started; for this large book its
        // content fragment is LargeReadingSettingsFragment.
        ReadingSettingActivity settings = Robolectric.buildActivity(ReadingSettingActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.layout_content);
        assertTrue(fragment instanceof LargeReadingSettingsFragment);
        ((ListPreference) fragment.findPreference("reading_ex_play_mode")).setValue("1");       // whole article
        settings.finish();
        // The reader is handed RESULT_CANCELED yet plays the whole article afterwards, so it takes
        // the play mode from the stored preference, not from the result.
        shadowOf(reader).receiveResult(intent, Activity.RESULT_CANCELED, null);

        click(reader, R.id.btn_sleep);
        // The sleep dialog is a fragment found by its tag; item 0 and then the neutral button
        // start the timer and playback with it, since play is never clicked in this test.
        SleepTimeDialog sleep = (SleepTimeDialog) reader.getFragmentManager().findFragmentByTag("SleepTimeDialog");
        AlertDialog dialog = (AlertDialog) sleep.getDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(reader.findViewById(R.id.btn_play).isSelected());
        // the whole article plays on past the first sentence's end (0:04), the reader follows it
        assertTrue(page(reader).contains("<b>" + mark("ebafc9", "Listen") + " to the people around you.</b>"));
        // After 5 s, 14 minutes more reaches 14:05 with play still on; 61 s more reaches 15:06 and
        // play is off. The audio runs 20 minutes, so the stop comes from the 15-minute timer.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertTrue(reader.findViewById(R.id.btn_play).isSelected());
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(reader.findViewById(R.id.btn_play).isSelected());
    }

    @Test
    public void theSleepTimerLastsWhenPlaybackMovesOnToTheNextLesson() throws Exception {
        ReadingContentActivity reader = openLarge(1);
        click(reader, R.id.btn_sleep);
        AlertDialog dialog = (AlertDialog) ((SleepTimeDialog) reader.getFragmentManager().findFragmentByTag("SleepTimeDialog")).getDialog();
        // As in the previous test, the timer starts playback without a click on play.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();    // 15 minutes
        // At 10 s playback has run past Ordering Coffee's 6 s of audio into the next lesson.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ordering Coffee ends at 0:05; the last sentence of At the Coffee Shop runs from 0:04 to 19:00
        assertEquals("At the Coffee Shop", title(reader));
        assertTrue(page(reader).contains("<b>" + mark("ebafc9", "Listen") + " to the people around you.</b>"));
        // 15 minutes later, at 15:10, play is off though that sentence runs to 19:00, so the timer
        // kept counting across the change of lesson.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertFalse(reader.findViewById(R.id.btn_play).isSelected());
    }

    @Test
    public void looksUpAWordOfTheSentenceInItsVocabulary() throws Exception {
        ReadingContentActivity reader = openText(2);

        // The lookup dialog lists the sentence's words in order, so item 2 of "The night markets
        // open at six." is markets.
        click(reader, R.id.btn_lookup);
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("markets", words.getListView().getAdapter().getItem(2));
        shadowOf(words).clickOnItem(2);

        // "markets" is found as its stem "market"
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The explanation dialog has its own WebView, where the word's type appears as the noun
        // label in a grey e0e0e0 span.
        WebView webView = explanation.findViewById(R.id.content_webview);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("market <span style=\"background-color:#e0e0e0;\">"
                + context.getString(R.string.wordtype_noun) + "</span>  市場"));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(reader, R.id.btn_lookup);
        // Item 1 is night, which has no entry, so the reader shows msg_word_not_found formatted
        // with the word.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(String.format(context.getString(R.string.msg_word_not_found), "night"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bookmarksASentenceAndJumpsBackToItFromTheBookmarkList() throws Exception {
        ReadingContentActivity reader = openText(1);
        // Bookmarking sentence 1 selects the bookmark button; moving on to sentence 2 afterwards
        // makes the later jump back visible.
        click(reader, R.id.btn_next_sentence);
        click(reader, R.id.btn_bookmark);
        assertTrue(reader.findViewById(R.id.btn_bookmark).isSelected());

        click(reader, R.id.btn_next_sentence);
        click(reader, R.id.btn_bookmark_index);
        Intent intent = nextStarted(reader);
        assertEquals(ReadingBookmarkActivity.class.getName(), intent.getComponent().getClassName());
        ReadingBookmarkActivity bookmarks = Robolectric.buildActivity(ReadingBookmarkActivity.class, intent).setup().get();
        ListView list = bookmarks.findViewById(R.id.listview_bookmark);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("A typhoon may come next week.",
                ((TextView) list.getChildAt(0).findViewById(R.id.textview_bookmark)).getText().toString());

        // Clicking the row finishes the bookmark screen; its result code and intent are passed to
        // the reader by hand, and the reader returns to sentence 1.
        shadowOf(list).performItemClick(0);
        assertTrue(bookmarks.isFinishing());
        shadowOf(reader).receiveResult(intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        assertEquals(1, TextCursor.getInstance().getCount());
        assertTrue(page(reader).contains("<b>A "));
    }

    @Test
    public void searchesTheBookAndGoesToTheFoundSentence() throws Exception {
        ReadingContentActivity reader = openText(1);
        click(reader, R.id.btn_search);
        Intent intent = nextStarted(reader);
        ReadingSearchActivity search = Robolectric.buildActivity(ReadingSearchActivity.class, intent).setup().get();

        EditText edit = search.findViewById(R.id.search_edit_text);
        edit.setText("markets");
        // IME_ACTION_SEARCH on the field runs the search, as the keyboard's search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.findViewById(R.id.listview_search_result);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("The night markets open at six.",
                ((TextView) list.getChildAt(0).findViewById(R.id.textview_search)).getText().toString());

        shadowOf(list).performItemClick(0);
        // Handing back the search screen's result moves the reader to the found sentence in
        // Reading 2.
        shadowOf(reader).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("Reading 2 The Market", title(reader));
    }

    @Test
    public void opensTheSettingsExplanationNoteHelpAndSpeechPractice() throws Exception {
        ReadingContentActivity reader = openText(1);

        click(reader, R.id.btn_setting);
        Intent intent = nextStarted(reader);
        ReadingSettingActivity settings = Robolectric.buildActivity(ReadingSettingActivity.class, intent).setup().get();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.layout_content) instanceof SettingsFragment);
        // Non-default values are written first so that restoring defaults is seen to change them:
        // repeat times back to "0" and auto looping back to true.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("reading_auto_looping", false).putString("reading_repeat_play_times", "2").commit();
        click(settings, R.id.btn_restore_default);
        assertEquals("0", android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString("reading_repeat_play_times", null));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("reading_auto_looping", false));

        click(reader, R.id.btn_explain);
        intent = nextStarted(reader);
        ReadingExplainActivity explain = Robolectric.buildActivity(ReadingExplainActivity.class, intent).setup().get();
        // The explanation screen shows the current sentence's vocabulary with its translation.
        assertTrue(page(explain).contains("sunny 晴朗的"));

        // The note and explain buttons follow what each sentence has: sentence 0 has no note,
        // sentence 1 no explanation, and sentence 2 has a note.
        assertFalse(reader.findViewById(R.id.btn_note).isEnabled());
        click(reader, R.id.btn_next_sentence);
        assertFalse(reader.findViewById(R.id.btn_explain).isEnabled());
        click(reader, R.id.btn_next_sentence);
        click(reader, R.id.btn_note);
        NosTextActivity note = Robolectric.buildActivity(NosTextActivity.class, nextStarted(reader)).setup().get();
        assertTrue(page(note).contains("士林夜市是台北最大的夜市。"));
        // The note page's base URL ends in the book folder, so relative links in its HTML resolve
        // against the downloaded files.
        assertTrue(shadowOf((WebView) note.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL()
                .baseUrl.endsWith("/BI000001/"));

        click(reader, R.id.btn_help);
        // Help only starts IcrtHelpActivity; the intent's class name is all that is checked.
        assertEquals(IcrtHelpActivity.class.getName(), nextStarted(reader).getComponent().getClassName());

        click(reader, R.id.btn_speech);
        SpeechDialogFragment speech = (SpeechDialogFragment) reader.getFragmentManager()
                .findFragmentByTag("SpeechDialogFragment");
        TextView sentence = speech.getDialog().findViewById(R.id.textview_sentence);
        // The speech dialog opens on the current sentence, sentence 2, and its previous button
        // steps back to sentence 1.
        assertEquals("The night markets open at six.", sentence.getText().toString());
        speech.getDialog().findViewById(R.id.content_btn_speech_prev).performClick();
        assertEquals("A typhoon may come next week.", sentence.getText().toString());
    }
}
