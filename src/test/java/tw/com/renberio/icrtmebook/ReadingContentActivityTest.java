package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ralvotra.icrt.test1.R;

import java.io.File;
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

import tw.com.renberio.mebookv3.TextCursor;

@RunWith(RobolectricTestRunner.class)
public class ReadingContentActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ReaderBooks.close();
    }

    private ActivityController<ReadingContentActivity> openText(int sentence) throws Exception {
        ReaderBooks.openTextBook(context);
        return Robolectric.buildActivity(ReadingContentActivity.class,
                ReaderBooks.readerIntent(context, false, 0, sentence)).setup();
    }

    private static String page(Activity activity) {
        WebView webView = activity.findViewById(R.id.content_webview);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textview_title)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheItemWithWordsHighlightedByTheChosenLevelAndMovesBetweenSentences() throws Exception {
        ReadingContentActivity reader = openText(0).get();

        assertEquals("1-1", title(reader));
        String html = page(reader);
        // word frequency levels: apple 1, day 3, doctor 2; the trailing full stop stays outside the mark
        assertTrue(html, html.contains("<b>An <span style=\"background-color:#ebafc9;\">apple</span> a "
                + "<span style=\"background-color:#d8bd00;\">day</span>.</b><br>一天一蘋果"));
        assertTrue(html.contains("<p>Keeps the <span style=\"background-color:#ff9974;\">doctor</span> away.</p>"));

        // GEPT levels: apple 2, doctor 1, day none
        click(reader, R.id.btn_word_level);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        html = page(reader);
        assertTrue(html.contains("<span style=\"background-color:#ff9974;\">apple</span> a day."));
        assertTrue(html.contains("<span style=\"background-color:#ebafc9;\">doctor</span>"));
        assertEquals(1, reader.getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE)
                .getInt("LastWordLevelType", 0));

        click(reader, R.id.btn_next_sentence);
        assertTrue(page(reader).contains("<b>Keeps the"));
        click(reader, R.id.btn_next_sentence);
        assertEquals("1-2", title(reader));
        assertTrue(page(reader).contains("<b>I like <span style=\"background-color:#ff9974;\">apples</span>.</b>"));
        click(reader, R.id.btn_next_sentence);
        assertEquals(2, TextCursor.getInstance().getCount());
        click(reader, R.id.btn_previous_sentence);
        assertEquals("1-1", title(reader));

        reader.onPause();
        assertEquals(1, reader.getSharedPreferences(ReaderBooks.BOOK, Context.MODE_PRIVATE).getInt("LastSentence", -1));
    }

    @Test
    public void playsTheSentenceAudioOnToTheNextAndTheSleepTimerStopsIt() throws Exception {
        File audio = ReaderBooks.openAudioBook(context);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()),
                new ShadowMediaPlayer.MediaInfo(40 * 60 * 1000, 0));
        ReadingContentActivity reader = Robolectric.buildActivity(ReadingContentActivity.class,
                ReaderBooks.readerIntent(context, true, 0, 0)).setup().get();
        assertEquals("Article 1", title(reader));

        click(reader, R.id.btn_play);
        assertTrue(reader.findViewById(R.id.btn_play).isSelected());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // the first sentence ends at 0:03, the reader goes on with the second one
        assertTrue(page(reader).contains("<b>Keeps the"));
        click(reader, R.id.btn_play);
        assertFalse(reader.findViewById(R.id.btn_play).isSelected());

        click(reader, R.id.btn_sleep);
        SleepTimeDialog sleep = (SleepTimeDialog) reader.getFragmentManager().findFragmentByTag("SleepTimeDialog");
        AlertDialog dialog = (AlertDialog) sleep.getDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reader.findViewById(R.id.btn_play).isSelected());
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertTrue(reader.findViewById(R.id.btn_play).isSelected());
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(reader.findViewById(R.id.btn_play).isSelected());
    }

    @Test
    public void looksUpAWordOfTheSentenceInItsVocabulary() throws Exception {
        ReadingContentActivity reader = openText(2).get();

        click(reader, R.id.btn_lookup);
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("apples", words.getListView().getAdapter().getItem(2));
        shadowOf(words).clickOnItem(2);

        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        WebView webView = explanation.findViewById(R.id.content_webview);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("apple <span style=\"background-color:#e0e0e0;\">"
                + context.getString(R.string.wordtype_noun) + "</span>  蘋果"));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(reader, R.id.btn_lookup);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(String.format(context.getString(R.string.msg_word_not_found), "i"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bookmarksASentenceAndJumpsBackToItFromTheBookmarkList() throws Exception {
        ReadingContentActivity reader = openText(1).get();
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
        assertEquals("Keeps the doctor away.",
                ((TextView) list.getChildAt(0).findViewById(R.id.textview_bookmark)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertTrue(bookmarks.isFinishing());
        shadowOf(reader).receiveResult(intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        assertEquals(1, TextCursor.getInstance().getCount());
        assertTrue(page(reader).contains("<b>Keeps the"));
    }

    @Test
    public void searchesTheBookAndGoesToTheFoundSentence() throws Exception {
        ReadingContentActivity reader = openText(0).get();
        click(reader, R.id.btn_search);
        Intent intent = nextStarted(reader);
        ReadingSearchActivity search = Robolectric.buildActivity(ReadingSearchActivity.class, intent).setup().get();

        EditText edit = search.findViewById(R.id.search_edit_text);
        edit.setText("apples");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.findViewById(R.id.listview_search_result);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("I like apples.", ((TextView) list.getChildAt(0).findViewById(R.id.textview_search)).getText().toString());

        shadowOf(list).performItemClick(0);
        shadowOf(reader).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("1-2", title(reader));
    }

    @Test
    public void opensTheSettingsExplanationNoteHelpAndSpeechPractice() throws Exception {
        ReadingContentActivity reader = openText(0).get();

        click(reader, R.id.btn_setting);
        Intent intent = nextStarted(reader);
        ReadingSettingActivity settings = Robolectric.buildActivity(ReadingSettingActivity.class, intent).setup().get();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.layout_content) instanceof SettingsFragment);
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
        assertTrue(page(explain).contains("A proverb."));

        assertFalse(reader.findViewById(R.id.btn_note).isEnabled());
        click(reader, R.id.btn_next_sentence);
        click(reader, R.id.btn_next_sentence);
        click(reader, R.id.btn_note);
        NosTextActivity note = Robolectric.buildActivity(NosTextActivity.class, nextStarted(reader)).setup().get();
        assertTrue(page(note).contains("A note."));
        assertTrue(shadowOf((WebView) note.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL()
                .baseUrl.endsWith("/" + ReaderBooks.BOOK + "/"));

        click(reader, R.id.btn_help);
        assertEquals(IcrtHelpActivity.class.getName(), nextStarted(reader).getComponent().getClassName());

        click(reader, R.id.btn_speech);
        SpeechDialogFragment speech = (SpeechDialogFragment) reader.getFragmentManager()
                .findFragmentByTag("SpeechDialogFragment");
        TextView sentence = speech.getDialog().findViewById(R.id.textview_sentence);
        assertEquals("I like apples.", sentence.getText().toString());
        speech.getDialog().findViewById(R.id.content_btn_speech_prev).performClick();
        assertEquals("Keeps the doctor away.", sentence.getText().toString());
        assertNotNull(page(reader));
    }
}
