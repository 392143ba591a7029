/*
 * Calls the member endpoints of the StubServer through the app's own LoginTask and
 * PostRequestTask, and checks that a password reset and a phone binding change what later logins
 * return. url() fills a string resource with the domain name and the given arguments. login() and
 * post() collect the asynchronous callback into a list and poll with StubServerSupport.await until
 * an entry arrives. post() parses the reply with MebooksXmlHandler and returns its error code,
 * which is 0 when a request is accepted in these tests.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.stubserver.StubServer;

/** The member endpoints of the stand-in server, called through the app's LoginTask and PostRequestTask. */
@RunWith(RobolectricTestRunner.class)
public class MemberServerTest {
    /**
     * A plain Activity that only serves as the context and host for the tasks.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServerSupport.start(activity);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private String url(int id, Object... args) {
        // The domain always goes first: url(R.string.url_member_bind_phone, "1003") formats the
        // resource with {domain, "1003"}.
        Object[] all = new Object[args.length + 1];
        all[0] = activity.getString(R.string.renberio_domain_name);
        System.arraycopy(args, 0, all, 1, args.length);
        return String.format(activity.getString(id), all);
    }

    /** Logs in with the app's LoginTask; returns "ok userid nickname phone email" or "code N". */
    private String login(String url) throws Exception {
        // A list is used because the anonymous callback cannot assign a local variable; only the
        // first entry is returned.
        List<String> result = new ArrayList<>();
        new LoginTask(activity, new LoginTask.LoginCallback() {
            @Override
            public void onLoginSuccess(String userId, String nickname, String phone, String email) {
                result.add("ok " + userId + " " + nickname + " " + phone + " " + email);
            }

            @Override
            public void onFailure(String message) {
                result.add("failure " + message);
            }

            @Override
            public void onFailureCode(int code) {
                result.add("code " + code);
            }
        }).execute(url);
        // Polls until any of the three callbacks has added a line.
        StubServerSupport.await(() -> !result.isEmpty());
        return result.get(0);
    }

    private int post(String url, String body) throws Exception {
        List<String> response = new ArrayList<>();
        new PostRequestTask(activity, new PostRequestTask.PostCallback() {
            @Override
            public void onSuccess(String text) {
                response.add(text);
            }

            @Override
            public void onFailure() {
                response.add(null);
            }
        }, "").execute(url, body);
        StubServerSupport.await(() -> !response.isEmpty());
        // The reply is XML, and only the error code that MebooksXmlHandler collects is used.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        MebooksXmlHandler handler = new MebooksXmlHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(response.get(0))));
        return handler.getErrorCode();
    }

    @Test
    public void loginChecksTheStoredPassword() throws Exception {
        assertEquals("ok 1001 Amy +886912345678 amy@example.com",
                login(url(R.string.url_email_log_in, "amy@example.com", "amy2024")));
        // A wrong password gives failure code 31. In the next line, "%2B" is the URL encoding of
        // "+", so an unknown number "+886900000000" gives code 30.
        assertEquals("code 31", login(url(R.string.url_email_log_in, "amy@example.com", "wrong")));
        assertEquals("code 30", login(url(R.string.url_phone_log_in, "%2B886900000000", "amy2024")));
    }

    @Test
    public void passwordResetAndPhoneBindingChangeTheMember() throws Exception {
        // The body lists key=value pairs separated by commas; code 0 means the reset was accepted.
        assertEquals(0, post(url(R.string.url_reset_member_password), "phone=+886912345678,password=fresh1"));
        // After the reset, the old password fails with code 31, and only "fresh1" logs Amy in.
        assertEquals("code 31", login(url(R.string.url_phone_log_in, "%2B886912345678", "amy2024")));
        assertEquals("ok 1001 Amy +886912345678 amy@example.com",
                login(url(R.string.url_phone_log_in, "%2B886912345678", "fresh1")));

        // Carol has no phone yet; Amy's number is taken.
        assertEquals(2, post(url(R.string.url_member_bind_phone, "1003"), "phone=+886912345678"));
        // The bind for member 1003 succeeds with a free number, and the next login with that
        // number returns Carol with it as her phone.
        assertEquals(0, post(url(R.string.url_member_bind_phone, "1003"), "phone=+886911222333"));
        assertEquals("ok 1003 Carol +886911222333 carol@example.com",
                login(url(R.string.url_phone_log_in, "%2B886911222333", "carol99")));
    }
}
