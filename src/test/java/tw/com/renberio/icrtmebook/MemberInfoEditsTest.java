/*
 * Drives each member data edit from the member info screen through its editor screen against the
 * stub server. Each test checks the saved login preferences and then what the info screen shows
 * once the editor's result comes back. Every test calls edit to press a button and build the
 * editor from the intent it launched, fills in fields and waits for the server. It then calls
 * returnResult, which relies on the intent edit kept in started.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.icrtmebook.MemberScreens.click;
import static tw.com.renberio.icrtmebook.MemberScreens.text;
import static tw.com.renberio.icrtmebook.MemberScreens.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.PhoneAuthProvider;
import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.renberio.stubserver.StubServer;

/** Member data edits, from the member info screen (opened with what the password check returned). */
@RunWith(RobolectricTestRunner.class)
public class MemberInfoEditsTest {
    private MemberInfoActivity info;
    /**
     * Intent of the latest editor launch, set by edit and read by returnResult, so returnResult
     * only works after edit in the same test.
     */
    private Intent started;

    @Before
    public void openMemberInfo() throws Exception {
        StubServerSupport.start(RuntimeEnvironment.getApplication());
        // Carol is logged in, without a phone number
        MemberPrefs.saveLogin(RuntimeEnvironment.getApplication(), "1003", "carol99", null, "carol@example.com", "Carol");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberInfoActivity.class);
        intent.putExtra("Nickname", "Carol");
        intent.putExtra("Email", "carol@example.com");
        intent.putExtra("Password", "carol99");
        // setup() runs the activity through create, start and resume, so the screen has read these
        // extras before any button is pressed.
        info = Robolectric.buildActivity(MemberInfoActivity.class, intent).setup().get();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Same preference file the login is saved to; mode 0 is MODE_PRIVATE. Tests poll it to tell
     * when an editor has stored a new value.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MemberTag", 0);
    }

    /** Presses the edit button, then runs the edit screen it opens. */
    private <T extends Activity> T edit(int button, Class<T> screen) {
        click(info, button);
        // Keeping the intent passed to startActivityForResult lets returnResult match the editor's
        // result to this request.
        started = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Hands the edit screen's result back to the member info screen. */
    private void returnResult(Activity editor) {
        // Delivers the editor's result code and data to the info screen's onActivityResult, as the
        // system would after the editor finishes.
        shadowOf(info).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void phoneNumberIsVerifiedBySmsThenBound() throws Exception {
        EditPhoneNumberActivity editor = edit(R.id.btn_edit_phone_number, EditPhoneNumberActivity.class);
        type(editor, R.id.edit_input_phone_number, "911222333");
        click(editor, R.id.btn_phone_next);
        // The code entry layout only becomes visible after the number step has been answered, so
        // the code cannot be typed before this.
        StubServerSupport.await(() -> editor.findViewById(R.id.layout_input_verification_code).getVisibility() == View.VISIBLE);

        // The nine local digits typed above are stored with the +886 prefix, and the code sent for
        // that full number is typed back.
        type(editor, R.id.edit_input_verification_code, PhoneAuthProvider.getSentCode("+886911222333"));
        click(editor, R.id.btn_send_input_code);
        // Waiting on the preference makes sure the number is stored before the dialog's positive
        // button closes the editor.
        StubServerSupport.await(() -> prefs().getString("PhoneNumberKey", null) != null);
        assertEquals("+886911222333", prefs().getString("PhoneNumberKey", null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServerSupport.await(editor::isFinishing);

        returnResult(editor);
        assertEquals("+886911222333", text(info, R.id.textview_phone_number));
    }

    @Test
    public void nicknameIsChangedOnTheServerAndKept() throws Exception {
        EditNicknameActivity editor = edit(R.id.btn_edit_nickname, EditNicknameActivity.class);
        type(editor, R.id.edit_input_nickname, "Carrie");
        click(editor, R.id.btn_ok);
        StubServerSupport.await(editor::isFinishing);
        // No dialog here: the editor finishes by itself once the new nickname is saved.
        assertEquals("Carrie", prefs().getString("Nickname", null));

        returnResult(editor);
        assertEquals("Carrie", text(info, R.id.textview_nickname));
    }

    @Test
    public void newEmailIsSentForConfirmationAndKept() throws Exception {
        EditEmailActivity editor = edit(R.id.btn_edit_email, EditEmailActivity.class);
        type(editor, R.id.edit_input_email, "carol@new.example.com");
        click(editor, R.id.btn_ok);
        StubServerSupport.await(() -> "carol@new.example.com".equals(prefs().getString("EmailKey", null)));
        assertEquals("carol@new.example.com", prefs().getString("EmailKey", null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServerSupport.await(editor::isFinishing);

        returnResult(editor);
        // The label changes rather than an address field, showing the label text followed by the
        // pending note in parentheses.
        assertEquals(info.getString(R.string.member_email) + "(" + info.getString(R.string.pending_for_confirmation) + ")",
                text(info, R.id.textview_email_label));
    }

    @Test
    public void passwordIsChangedWithTheOldOneAndKept() throws Exception {
        EditPasswordActivity editor = edit(R.id.btn_edit_password, EditPasswordActivity.class);
        type(editor, R.id.edit_input_new_password, "carol2025");
        type(editor, R.id.edit_input_password_again, "carol2025");
        click(editor, R.id.btn_ok);
        StubServerSupport.await(() -> "carol2025".equals(prefs().getString("PasswordKey", null)));
        assertEquals("carol2025", prefs().getString("PasswordKey", null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServerSupport.await(editor::isFinishing);

        returnResult(editor);
        // The view holds the plain password; the transformation method checked next is what masks
        // it on screen.
        assertEquals("carol2025", text(info, R.id.textview_password));
        // shown masked
        assertEquals(PasswordTransformationMethod.getInstance(),
                ((TextView) info.findViewById(R.id.textview_password)).getTransformationMethod());
    }
}
