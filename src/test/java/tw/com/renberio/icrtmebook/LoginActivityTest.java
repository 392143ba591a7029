/*
 * Drives LoginActivity as launched from the member page. Setup opens the databases that the
 * post-log-in sync reads, hosts MemberFragment in a bare activity, presses its log-in button and
 * builds LoginActivity from the intent started for a result. The tests then log in by e-mail and
 * by phone against the stub server. They check the member values kept in the MemberTag preferences
 * and the dialogs for refused or malformed input. After the result is passed back, they also check
 * the member page and its prompt to bind a phone number.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.icrtmebook.MemberScreens.click;
import static tw.com.renberio.icrtmebook.MemberScreens.dialogMessage;
import static tw.com.renberio.icrtmebook.MemberScreens.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.renberio.stubserver.StubServer;

/** Logging in from the member page. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Activity home;
    private MemberFragment member;
    /**
     * Kept so that the log-in's result can be delivered later against this same request.
     */
    private Intent started;
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        StubServerSupport.start(RuntimeEnvironment.getApplication());
        // the databases that the app's start opens, which the sync after a log-in reads
        new WordDatabase(RuntimeEnvironment.getApplication()).open();
        new BookDatabase(RuntimeEnvironment.getApplication(), "bookshelf.sqlite").openDatabase();
        home = Robolectric.buildActivity(Activity.class).setup().get();
        member = MemberFragment.newInstance(null);
        home.getFragmentManager().beginTransaction().add(android.R.id.content, member).commitNow();
        member.getView().findViewById(R.id.webpage_btn_log_in).performClick();
        // The log-in is started for a result, so its intent is taken from
        // getNextStartedActivityForResult.
        started = shadowOf(home).getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is where the log-in writes the member's values.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MemberTag", 0);
    }

    /** Presses log in and waits for the answer of the server (a dialog). */
    private String logIn(Activity a) throws Exception {
        click(a, R.id.btn_login);
        // A dialog showing the logging-in message appears first, so the wait passes over it and
        // returns the next message, which is the server's answer.
        StubServerSupport.await(() -> dialogMessage() != null && !dialogMessage().equals(a.getString(R.string.msg_loginning)));
        return dialogMessage();
    }

    @Test
    public void byEmailTheMemberIsKeptAndTheCloudRecordsComeDown() throws Exception {
        click(login, R.id.btn_login_email);
        type(login, R.id.edit_input_email, "carol@example.com");
        type(login, R.id.edit_input_password, "carol99");
        // A successful log-in asks whether to merge study records, and by then the member id and
        // the log-in flag are already saved.
        assertEquals(login.getString(R.string.msg_confirm_merge_study_records), logIn(login));
        assertEquals("1003", prefs().getString("UidKey", null));
        assertTrue(prefs().getBoolean("IsLoggedIn", false));

        // Accepting the merge leads to the activity finishing, after which a sync time has been
        // recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServerSupport.await(login::isFinishing);
        assertTrue(prefs().getString("SyncTime", null) != null);

        // the member page shows the member, and asks Carol (no phone number yet) to bind one
        shadowOf(home).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(View.VISIBLE, member.getView().findViewById(R.id.layout_web_after_login).getVisibility());
        // The bind button is expected to start EditPhoneNumberActivity with IsBindingPhone set.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_to_bind).performClick();
        Intent binding = shadowOf(home).getNextStartedActivity();
        assertEquals(EditPhoneNumberActivity.class.getName(), binding.getComponent().getClassName());
        assertTrue(binding.getBooleanExtra("IsBindingPhone", false));
    }

    @Test
    public void byPhoneAWrongPasswordIsRefused() throws Exception {
        // Phone is the default way to log in: no button is pressed first, unlike the e-mail cases.
        type(login, R.id.edit_input_phone_number, "0912345678");
        type(login, R.id.edit_input_password, "amy2023");
        assertEquals(login.getString(R.string.msg_error_password_mismatch), logIn(login));
        // A refused log-in does not set the log-in flag.
        assertFalse(prefs().getBoolean("IsLoggedIn", false));

        // The error dialog is dismissed before the retry.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(login, R.id.edit_input_password, "amy2024");
        assertEquals(login.getString(R.string.msg_confirm_merge_study_records), logIn(login));
        // The number typed as 0912345678 is kept in international form, +886912345678, along with
        // the e-mail the server returns.
        assertEquals("+886912345678", prefs().getString("PhoneNumberKey", null));
        assertEquals("amy@example.com", prefs().getString("EmailKey", null));
    }

    @Test
    public void emptyOrMalformedFieldsAreCaughtBeforeAsking() {
        // These checks run before any request, which is why dialogMessage is read right after each
        // click with no wait.
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.login_please_input_valid_phone_number), dialogMessage());
        // Nine digits without the leading zero pass the number check, so the missing password is
        // reported next.
        type(login, R.id.edit_input_phone_number, "912345678");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.login_please_input_password), dialogMessage());

        click(login, R.id.btn_login_email);
        // The e-mail way has its own format check, and this address has no domain.
        type(login, R.id.edit_input_email, "amy@");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.login_please_input_valid_email), dialogMessage());
    }

    @Test
    public void anUnknownAccountIsNamedByTheWayOfLoggingIn() throws Exception {
        // The error names the way used: no such phone number here, and no such e-mail after
        // switching.
        type(login, R.id.edit_input_phone_number, "900000000");
        type(login, R.id.edit_input_password, "whatever");
        assertEquals(login.getString(R.string.msg_error_no_such_phone_number), logIn(login));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(login, R.id.btn_login_email);
        type(login, R.id.edit_input_email, "nobody@example.com");
        assertEquals(login.getString(R.string.msg_error_no_such_email), logIn(login));
    }
}
