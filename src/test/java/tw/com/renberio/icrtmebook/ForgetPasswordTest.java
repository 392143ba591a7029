/*
 * Walks both ways of recovering a password against the stub server, which is started before each
 * test and stopped after it. By e-mail, an unknown address yields a warning, while a known one
 * shows the server's reply in a WebView. By phone, each step reveals the next layout: code entry,
 * new password, then the result page. The last button hands the number in international form and
 * the new password back to the caller and finishes the activity.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.icrtmebook.MemberScreens.click;
import static tw.com.renberio.icrtmebook.MemberScreens.text;
import static tw.com.renberio.icrtmebook.MemberScreens.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.auth.PhoneAuthProvider;
import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    @Before
    public void startServer() throws Exception {
        StubServerSupport.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void byEmailTheServerMailsANewPasswordToAMembersAddress() throws Exception {
        Activity a = Robolectric.buildActivity(ForgetEmailPasswordActivity.class).setup().get();
        type(a, R.id.edit_input_email, "nobody@example.com");
        click(a, R.id.btn_ok);
        // The warning is set only once the server answers, so the test waits until it is
        // non-empty.
        StubServerSupport.await(() -> text(a, R.id.textview_warning).length() > 0);
        assertEquals(a.getString(R.string.msg_input_email_is_not_available), text(a, R.id.textview_warning));

        WebView result = a.findViewById(R.id.webview_result);
        type(a, R.id.edit_input_email, "amy@example.com");
        click(a, R.id.btn_ok);
        StubServerSupport.await(() -> result.getVisibility() == View.VISIBLE);
        // The reply is loaded into the WebView as HTML data, so its text is read from the last
        // loadDataWithBaseURL call.
        assertTrue(shadowOf(result).getLastLoadDataWithBaseURL().data.contains("sent to amy@example.com"));
    }

    @Test
    public void byPhoneTheSmsCodeLetsTheMemberSetANewPassword() throws Exception {
        Activity a = Robolectric.buildActivity(ForgetPhonePasswordActivity.class).setup().get();
        type(a, R.id.edit_input_phone_number, "0912345678");   // Taiwan +886 is the default nation
        click(a, R.id.btn_phone_next);
        // Each layout becomes visible only after its asynchronous call completes, so waiting on
        // visibility keeps the steps in order.
        StubServerSupport.await(() -> a.findViewById(R.id.layout_input_verification_code).getVisibility() == View.VISIBLE);

        // The code is the one sent to +886912345678: the local number 0912345678 loses its leading
        // zero and gains the default +886.
        type(a, R.id.edit_input_verification_code, PhoneAuthProvider.getSentCode("+886912345678"));
        click(a, R.id.btn_send_input_code);
        StubServerSupport.await(() -> a.findViewById(R.id.layout_input_password).getVisibility() == View.VISIBLE);

        type(a, R.id.edit_input_new_password, "fresh12");
        type(a, R.id.edit_input_password_again, "fresh12");
        click(a, R.id.btn_reset_password);
        StubServerSupport.await(() -> a.findViewById(R.id.layout_result_page).getVisibility() == View.VISIBLE);

        // back to the log-in screen with the number and the new password
        click(a, R.id.btn_login_member);
        // The result intent is what the log-in screen would receive. It is returned because the
        // activity finishes.
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("+886912345678", result.getStringExtra("PhoneNumberKey"));
        assertEquals("fresh12", result.getStringExtra("PasswordKey"));
        assertTrue(a.isFinishing());
    }
}
