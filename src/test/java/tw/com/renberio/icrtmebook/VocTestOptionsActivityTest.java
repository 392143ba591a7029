/*
 * Builds a three-word Wordlist table by hand, then drives VocTestOptionsActivity through the
 * notice dialog, the GEPT and CEEC level choices with their word counts, the scope and
 * question-count choices, and the confirm-to-start dialog. The choices are kept in the
 * SharedPreferences file named VocTestOptionsActivity. A second launch must restore them and, with
 * ShowTestNotice false, must show no notice.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VocTestOptionsActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chosenOptionsAreKeptAndStartingReturnsOk() {
        Application app = RuntimeEnvironment.getApplication();
        File wordFile = new File(app.getApplicationInfo().dataDir, "RenberioWord.sqlite");
        // The table is written straight to RenberioWord.sqlite in the app's data dir and closed,
        // and only then opened by WordDatabaseHelper, so the counts below come from these three
        // rows alone.
        SQLiteDatabase words = SQLiteDatabase.openOrCreateDatabase(wordFile, null);
        words.execSQL("CREATE TABLE Wordlist (Entry, GEPT INTEGER, CEEC INTEGER, TOEIC INTEGER)");
        words.execSQL("INSERT INTO Wordlist VALUES ('apple', 1, 1, 1), ('bank', 1, 3, 0), ('cargo', 2, 3, 1)");
        words.close();
        new WordDatabaseHelper(app).openDatabase();

        Intent intent = new Intent(app, VocTestOptionsActivity.class).putExtra("ShowTestNotice", true);
        VocTestOptionsActivity options = Robolectric.buildActivity(VocTestOptionsActivity.class, intent).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.btn_continue).performClick();
        assertFalse(notice.isShowing());

        // GEPT level 1 first, then CEEC level 3
        assertEquals(View.VISIBLE, options.findViewById(R.id.layout_gept_area).getVisibility());
        // GEPT level 1 matches apple and bank, giving 2 words. CEEC starts on level 1, which only
        // apple has, giving 1 word. CEEC level 3 matches bank and cargo, giving 2 words.
        assertEquals("2 words", text(options, R.id.textview_gept_words));
        options.findViewById(R.id.btn_radio_ceec).performClick();
        assertEquals(View.GONE, options.findViewById(R.id.layout_gept_area).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.layout_ceec_area).getVisibility());
        assertEquals("1 words", text(options, R.id.textview_ceec_words));
        options.findViewById(R.id.btn_ceec3).performClick();
        assertEquals("2 words", text(options, R.id.textview_ceec_words));
        options.findViewById(R.id.btn_radio_scope_level7).performClick();
        ((Spinner) options.findViewById(R.id.spinner_question_count)).setSelection(3);
        // Idling lets the spinner's selection callback run before the kept values are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences kept = app.getSharedPreferences("VocTestOptionsActivity", 0);
        // TestMode 1 is the CEEC radio button. CeecIndex 2 is the third level button, ceec3.
        // TestScope 2 follows the level7 scope button. TestQuestionCount stores the spinner
        // position 3.
        assertEquals(1, kept.getInt("TestMode", -1));
        assertEquals(2, kept.getInt("CeecIndex", -1));
        assertEquals(2, kept.getInt("TestScope", -1));
        assertEquals(3, kept.getInt("TestQuestionCount", -1));

        // starting asks once more, then hands the test to the caller
        options.findViewById(R.id.btn_start_testing).performClick();
        // Confirming finishes the activity with RESULT_OK, so the caller starts the test.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.btn_continue).performClick();
        assertTrue(options.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

        // the next visit starts from the kept options, without the notice
        ShadowAlertDialog.reset();
        // After reset, getLatestAlertDialog returns null unless the new launch shows a dialog,
        // which is how the missing notice is checked.
        intent.putExtra("ShowTestNotice", false);
        options = Robolectric.buildActivity(VocTestOptionsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, options.findViewById(R.id.layout_ceec_area).getVisibility());
        assertEquals(3, ((Spinner) options.findViewById(R.id.spinner_question_count)).getSelectedItemPosition());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
