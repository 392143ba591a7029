package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.util.Arrays;

import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class VocPracticeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WordDatabase words;

    @Before
    public void setUp() throws Exception {
        words = VocBook.openWordStores(context);
        VocBook.write(context);
        for (String w : VocBook.UNIT1)
            words.recordFamiliarityAt(w, 3, "20200101080000");
    }

    @After
    public void tearDown() {
        VocBook.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void practiceOfAUnitAsksMeaningsAndAWrongAnswerLowersTheWord() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("voc_practice_type", "1").apply();
        VocMainActivity main = Robolectric.buildActivity(VocMainActivity.class, VocBook.intent(context, VocMainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn_content_recite).performClick();
        ListView catalogue = main.findViewById(R.id.listview1);
        View unit1 = catalogue.getAdapter().getView(1, null, catalogue);
        // recite mode shows how well a unit's words are known: 5 words at level 3 of 7
        assertEquals("42%", text(unit1, R.id.textview_percentage));
        unit1.findViewById(R.id.catalog_btn_quiz).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VocPracticeActivity.class.getName(), next.getComponent().getClassName());

        Activity practice = Robolectric.buildActivity(VocPracticeActivity.class, next).setup().get();
        View root = practice.getWindow().getDecorView();
        assertEquals("Unit 1, Q1/5", text(root, R.id.textview_title));
        String question = text(root, R.id.textview_question);
        assertTrue(Arrays.asList(VocBook.UNIT1).contains(question));
        ListView options = practice.findViewById(R.id.listview1);
        assertEquals(4, options.getAdapter().getCount());

        String meaning = translation(question);
        int wrong = 0;
        while (meaning.equals(options.getAdapter().getItem(wrong)))
            wrong++;
        shadowOf(options).performItemClick(wrong);
        assertEquals(2, words.getFamiliarity(question));
        assertEquals(View.VISIBLE, practice.findViewById(R.id.layout_response).getVisibility());

        practice.findViewById(R.id.practice_btn_next).performClick();
        assertEquals("Unit 1, Q2/5", text(root, R.id.textview_title));
        practice.findViewById(R.id.practice_bt_back).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(practice).getResultCode());
    }

    private static String translation(String word) {
        switch (word) {
            case "apple": return "蘋果";
            case "book": return "書";
            case "music": return "音樂";
            case "read": return "讀";
            default: return "故事";
        }
    }
}
