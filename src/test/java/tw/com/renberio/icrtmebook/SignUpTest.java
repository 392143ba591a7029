/*
 * Drives sign-up under Robolectric. Each test starts the stub server and hosts the member fragment
 * in a bare activity. It presses the fragment's sign-up button and builds the sign-up activity
 * from the intent that was started for a result. A success is completed by delivering the sign-up
 * result back to the home activity, so that the fragment can switch to its logged-in layout.
 * Outcomes are read from the "MemberTag" shared preferences or from the sign-up screen's warning
 * text.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.icrtmebook.MemberScreens.click;
import static tw.com.renberio.icrtmebook.MemberScreens.dialogMessage;
import static tw.com.renberio.icrtmebook.MemberScreens.text;
import static tw.com.renberio.icrtmebook.MemberScreens.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.stubserver.StubServer;

/** Sign-up from the member page: the new member is logged in with the number and password given. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private Activity home;
    private MemberFragment member;
    /**
     * The request intent from openSignUp, kept so awaitLogin can answer that same request with the
     * sign-up screen's result.
     */
    private Intent started;

    @Before
    public void openMemberPage() throws Exception {
        StubServerSupport.start(RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(Activity.class).setup().get();
        member = MemberFragment.newInstance(null);
        // commitNow attaches the fragment at once, so getView is not null when openSignUp looks up
        // its button.
        home.getFragmentManager().beginTransaction().add(android.R.id.content, member).commitNow();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Presses sign up on the member page and returns the sign-up screen it opens. */
    private Activity openSignUp() {
        member.getView().findViewById(R.id.webpage_btn_sign_in).performClick();
        // The button starts sign-up for a result, so the intent is taken from the for-result
        // queue, and the sign-up activity is built from that same intent.
        started = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SignUpActivity.class, started).setup().get();
    }

    /**
     * Passwords are passed separately so a test can make them differ. The OK press comes last,
     * after every field is typed.
     */
    private static void fill(Activity a, String phone, String nickname, String password, String passwordAgain) {
        type(a, R.id.edit_input_phone_number, phone);
        type(a, R.id.edit_input_nickname, nickname);
        type(a, R.id.edit_input_new_password, password);
        type(a, R.id.edit_input_password_again, passwordAgain);
        click(a, R.id.btn_ok);
    }

    /** Waits for the sign-up screen to finish, hands its result back and waits for the member to be logged in. */
    private void awaitLogin(Activity signUp) throws Exception {
        StubServerSupport.await(signUp::isFinishing);
        // Robolectric does not carry results between activities by itself, so the sign-up screen's
        // code and intent are handed to the home activity here. Without this step the fragment
        // never sees the login.
        shadowOf(home).receiveResult(started, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        View afterLogin = member.getView().findViewById(R.id.layout_web_after_login);
        StubServerSupport.await(() -> afterLogin.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aNewMemberSignsUpAndIsLoggedIn() throws Exception {
        Activity signUp = openSignUp();
        fill(signUp, "0933444555", "Dora", "dora-pass", "dora-pass2");
        // Passwords that differ by one character bring up the mismatch dialog, and the same screen
        // is filled again next.
        assertEquals(signUp.getString(R.string.msg_password1_password2_mismatch), dialogMessage());

        fill(signUp, "0933444555", "Dora", "dora-pass", "dora-pass");
        awaitLogin(signUp);
        assertEquals("Dora", RuntimeEnvironment.getApplication().getSharedPreferences("MemberTag", 0).getString("Nickname", null));
        // The stored number is not the typed one: 0933444555 drops its leading zero and gains a
        // prefix, giving +886933444555.
        assertEquals("+886933444555", RuntimeEnvironment.getApplication().getSharedPreferences("MemberTag", 0)
                .getString("PhoneNumberKey", null));
    }

    /** The form and the login address carry them encoded, so the server keeps what was typed. */
    @Test
    public void aPasswordAndNicknameWithSpacesAndAmpersandsArriveWhole() throws Exception {
        Activity signUp = openSignUp();
        fill(signUp, "0933444555", "Dora & Co", "tea & cake+1", "tea & cake+1");
        awaitLogin(signUp);
        assertEquals("Dora & Co", RuntimeEnvironment.getApplication().getSharedPreferences("MemberTag", 0).getString("Nickname", null));
    }

    @Test
    public void aNumberThatIsTakenIsRefused() throws Exception {
        Activity signUp = openSignUp();
        // Here the sign-up screen stays open and shows a warning instead of finishing, so the test
        // waits on the warning text rather than on isFinishing.
        fill(signUp, "912345678", "Dora", "secret1", "secret1");
        StubServerSupport.await(() -> text(signUp, R.id.textview_warning).length() > 0);
        assertEquals(false, signUp.isFinishing());
    }
}
