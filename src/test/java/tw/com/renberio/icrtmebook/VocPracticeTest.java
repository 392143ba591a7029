/*
 * Tests the practice screen of the word book's first unit, in meaning mode and in listening mode.
 * setUp puts all five UNIT1 words at level 3 before VocMainActivity is built, so the recite
 * percentage and the drop after a wrong answer start from known numbers; tearDown closes the book.
 * practiceUnit1 opens the practice as a user does, through recite mode and the unit row's quiz
 * button.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class VocPracticeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WordDatabase words;
    private VocMainActivity main;

    @Before
    public void setUp() throws Exception {
        words = ServedBooks.openWordStores(context);
        for (String w : VocCatalogTest.UNIT1)
            words.recordFamiliarityAt(w, 3, "20200101080000");
        main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The recite mode's practice of the first unit. */
    private Activity practiceUnit1() {
        main.findViewById(R.id.btn_content_recite).performClick();
        ListView catalogue = main.findViewById(R.id.listview1);
        // Row 1 is the first unit, below its chapter at row 0.
        catalogue.getAdapter().getView(1, null, catalogue).findViewById(R.id.catalog_btn_quiz).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VocPracticeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(VocPracticeActivity.class, next).setup().get();
    }

    @Test
    public void practiceOfAUnitAsksMeaningsAndAWrongAnswerLowersTheWord() {
        // Practice type 1 is saved in the default preferences before the practice opens; in this
        // mode each question asks for a word's meaning from four options.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("voc_practice_type", "1").apply();
        main.findViewById(R.id.btn_content_recite).performClick();
        ListView catalogue = main.findViewById(R.id.listview1);
        // recite mode shows how well a unit's words are known: 5 words at level 3 of 7
        assertEquals("42%", text(catalogue.getAdapter().getView(1, null, catalogue), R.id.textview_percentage));

        Activity practice = practiceUnit1();
        View root = practice.getWindow().getDecorView();
        // The title joins the unit name with the question number out of the unit's five words.
        assertEquals("Reading and Learning, Q1/5", text(root, R.id.textview_title));
        String question = text(root, R.id.textview_question);
        assertTrue(Arrays.asList(VocCatalogTest.UNIT1).contains(question));
        ListView options = practice.findViewById(R.id.listview1);
        assertEquals(4, options.getAdapter().getCount());

        // The right meaning comes from translation, and the first option that differs from it is
        // clicked as the wrong answer.
        String meaning = translation(question);
        int wrong = 0;
        while (meaning.equals(options.getAdapter().getItem(wrong)))
            wrong++;
        shadowOf(options).performItemClick(wrong);
        // A wrong answer lowers the word one level, from 3 to 2, and shows the response panel.
        assertEquals(2, words.getFamiliarity(question));
        assertEquals(View.VISIBLE, practice.findViewById(R.id.layout_response).getVisibility());

        practice.findViewById(R.id.practice_btn_next).performClick();
        assertEquals("Reading and Learning, Q2/5", text(root, R.id.textview_title));
        practice.findViewById(R.id.practice_bt_back).performClick();
        // Back returns RESULT_FIRST_USER to the main screen.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(practice).getResultCode());
    }

    @Test
    public void listeningPracticePlaysTheWordsPartOfTheUnitsAudio() throws Exception {
        // the unit's TINFO names u1.mp3, which the book's download carries; each word's <wavetime> lasts 1.5 s
        File audio = new File(StorageHelper.getStoragePath(context) + "/BI000002/u1.mp3");
        // The audio file must exist and hold data before the player is pointed at it.
        assertTrue(audio.length() > 0);
        // Robolectric's media player needs media info for this source: a 10000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

        Activity practice = practiceUnit1();
        assertEquals(View.VISIBLE, practice.findViewById(R.id.image_listening_icon).getVisibility());
        // The player is a private field, read through reflection.
        Field field = VocPracticeActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(practice);
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(player).getDataSource());
        // 20 ms is enough for the player to be prepared and started.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(player.isPlaying());
        int start = player.getCurrentPosition();
        // Whichever word was picked, its part starts within 30 ms of a multiple of 2000 ms.
        assertEquals(0, start % 2000, 30);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // After 2000 ms the player has stopped by itself, 1500 ms past the start within 60 ms, so
        // only the word's 1.5 s is played.
        assertFalse(player.isPlaying());
        assertEquals(start + 1500, player.getCurrentPosition(), 60);
    }

    /**
     * Meanings of the five UNIT1 words; any other word falls to story's meaning, so this holds
     * only for these five.
     */
    private static String translation(String word) {
        switch (word) {
            case "book": return "書";
            case "read": return "讀";
            case "learn": return "學習";
            case "word": return "單字";
            default: return "故事";
        }
    }
}
