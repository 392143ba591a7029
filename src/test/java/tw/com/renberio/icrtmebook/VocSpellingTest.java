/*
 * Opens a word's content page through the catalogue and the unit list, then opens the spelling
 * dialog fragment tagged SpellingDialog. It checks the dialog's blanked question and its feedback
 * image for a wrong answer and then a right one.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VocSpellingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    @Test
    public void spellingAWordFromItsContentPageMarksAWrongAndARightAnswer() throws Exception {
        ServedBooks.openWordStores(context);
        Activity main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        ShadowLooper.idleMainLooper();
        // the first word of the first unit's list
        shadowOf((ListView) main.findViewById(R.id.listview1)).performItemClick(1);
        // Each step builds the activity from the intent the previous screen started.
        Activity unit = Robolectric.buildActivity(VocUnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf((ListView) unit.findViewById(R.id.listview1)).performItemClick(0);
        Activity content = Robolectric.buildActivity(VocContentActivity.class, shadowOf(unit).getNextStartedActivity()).setup().get();
        content.findViewById(R.id.content_btn_spelling).performClick();
        // Runs the looper so the DialogFragment transaction commits before findFragmentByTag looks
        // it up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) content.getFragmentManager().findFragmentByTag("SpellingDialog")).getDialog();
        assertEquals("b__k", ((TextView) dialog.findViewById(R.id.textview_question)).getText().toString());

        EditText answer = (EditText) dialog.findViewById(R.id.edittext_answer);
        ImageView feedback = (ImageView) dialog.findViewById(R.id.image_answer_feedback);
        // A wrong spelling shows the feedback image with feedback_w.
        answer.setText("bok");
        dialog.findViewById(R.id.spelling_btn_answer).performClick();
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(R.drawable.feedback_w, shadowOf(feedback.getBackground()).getCreatedFromResId());

        // Clear hides the feedback and empties the input, so each attempt starts blank.
        dialog.findViewById(R.id.spelling_btn_clear).performClick();
        assertEquals(View.INVISIBLE, feedback.getVisibility());
        assertEquals("", answer.getText().toString());
        // " Book. " is accepted, so surrounding spaces, a capital letter and a trailing period are
        // not held against the answer.
        answer.setText(" Book. ");
        dialog.findViewById(R.id.spelling_btn_answer).performClick();
        assertEquals(R.drawable.feedback_c, shadowOf(feedback.getBackground()).getCreatedFromResId());
    }
}
