/*
 * Covers a logged-in member's actions from the home screen against the stub server: syncing study
 * records, logging out, opening the member web pages, and editing member data behind a password
 * check. It also covers the merge-or-replace choice after a log-in. Before each test the server
 * starts and fresh word and bookshelf databases are opened, and words is the database the tests
 * write and read. openMemberTab saves a log-in, builds MainActivity and then the home screen from
 * its started intent, and opens the member tab. press answers whatever alert dialog is latest.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.icrtmebook.MemberScreens.click;
import static tw.com.renberio.icrtmebook.MemberScreens.dialogMessage;
import static tw.com.renberio.icrtmebook.MemberScreens.type;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ralvotra.utility.FileUtils;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.renberio.stubserver.StubServer;

/** What a logged-in member does from the home screen: sync, log out, the member pages, edit member; and the choice after logging in. */
@RunWith(RobolectricTestRunner.class)
public class MemberHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WordDatabase words;

    @Before
    public void startServer() throws Exception {
        StubServerSupport.start(app);
        // fresh databases for this test (the app's start opens them only once)
        words = new WordDatabase(app);
        words.open();
        new BookDatabase(app, "bookshelf.sqlite").openDatabase();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MemberTag", 0);
    }

    /** Amy, logged in earlier, starts the app and opens the member tab. */
    private RenberioHomeActivity openMemberTab() {
        // The log-in is saved before MainActivity is built, so the app starts with a member
        // already logged in.
        MemberPrefs.saveLogin(app, "1001", "amy2024", "+886912345678", "amy@example.com", "Amy");
        AppStart.installFromGooglePlay();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RenberioHomeActivity home = Robolectric.buildActivity(RenberioHomeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        click(home, R.id.btn_tab_member);
        // Runs the work that the tab click posted to the main looper.
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static View memberPage(RenberioHomeActivity home) {
        return home.getFragmentManager().findFragmentByTag("Member").getView();
    }

    private static void press(int button) {
        // Acts on the latest alert dialog, so each call answers whichever dialog opened last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void syncSendsTheWordsAndKeepsTheCounts_logOutClearsTheSession() throws Exception {
        // Two words with familiarity 7 and 3 are recorded. After the sync the counts kept are 2
        // words and 1 finished word, so only one of the two counts as finished.
        words.recordFamiliarity("apple", 7);
        words.recordFamiliarity("banana", 3);
        RenberioHomeActivity home = openMemberTab();
        click(home, R.id.btn_member_sync);
        assertEquals(home.getString(R.string.msg_confirm_sync_study_resords), dialogMessage());
        // Confirms the sync; the wait then watches for the success message.
        press(AlertDialog.BUTTON_POSITIVE);
        String done = home.getString(R.string.msg_data_sync_succeed);
        StubServerSupport.await(() -> done.equals(dialogMessage()));
        assertEquals(done, dialogMessage());
        assertEquals(2, prefs().getInt("SyncMyWords", 0));
        assertEquals(1, prefs().getInt("SyncMyFinishedWords", 0));
        assertNotNull(prefs().getString("SyncTime", null));
        assertEquals("2", ((TextView) memberPage(home).findViewById(R.id.textview_my_words_number)).getText().toString());

        // The member photo is saved in the content directory. It arrives asynchronously, and
        // logging out is expected to delete it.
        File photo = new File(FileUtils.getContentDir(home), home.getString(R.string.member_photo_file));
        StubServerSupport.await(photo::exists);
        // Answers the success dialog before logging out.
        press(AlertDialog.BUTTON_POSITIVE);
        click(home, R.id.btn_member_logout);
        assertEquals(home.getString(R.string.msg_confirm_sync_before_logout), dialogMessage());
        // Declining the sync still logs the member out.
        press(AlertDialog.BUTTON_NEGATIVE);
        ShadowLooper.idleMainLooper();
        // The default is true, so a missing key would fail the check: the flag must actually be
        // written as false.
        assertFalse(prefs().getBoolean("IsLoggedIn", true));
        assertNull(prefs().getString("UidKey", null));
        assertNull(prefs().getString("PasswordKey", null));
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, memberPage(home).findViewById(R.id.layout_web_intro).getVisibility());
        assertEquals(View.GONE, memberPage(home).findViewById(R.id.layout_web_after_login).getVisibility());
        // The sync button is hidden as INVISIBLE, which keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_member_sync).getVisibility());
    }

    /** Logs Amy in by e-mail and answers the question about her study records. */
    private void logInAndChoose(int button) throws Exception {
        // Built without an intent rather than from the member page; only whether it finishes is
        // checked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login_email);
        type(login, R.id.edit_input_email, "amy@example.com");
        type(login, R.id.edit_input_password, "amy2024");
        click(login, R.id.btn_login);
        String question = login.getString(R.string.msg_confirm_merge_study_records);
        // The merge question comes only after the server accepts the log-in.
        StubServerSupport.await(() -> question.equals(dialogMessage()));
        press(button);
        StubServerSupport.await(login::isFinishing);
        assertTrue(login.isFinishing());
    }

    @Test
    public void afterLoginMergeJoinsBothSidesAndCloudReplacesTheLocalWords() throws Exception {
        // Recorded with explicit timestamps, so the merges below see fixed record times.
        words.recordFamiliarityAt("apple", 7, "20240101090000");
        words.recordFamiliarityAt("banana", 3, "20240101090000");
        logInAndChoose(AlertDialog.BUTTON_NEUTRAL);            // merge: the server now holds apple and banana

        // Amy's other phone: only cherry, never synced
        words.deleteAllWords();
        // The words are deleted and SyncTime removed, so the local side holds only cherry when the
        // next merge runs.
        prefs().edit().remove("SyncTime").commit();
        words.recordFamiliarityAt("cherry", 2, "20240102090000");
        logInAndChoose(AlertDialog.BUTTON_NEUTRAL);
        // Merge keeps both sides: apple 7 and banana 3 from the server plus cherry 2 from this
        // device make three words.
        assertEquals(3, words.countWords());
        assertEquals(7, words.getFamiliarity("apple"));
        assertEquals(3, words.getFamiliarity("banana"));
        assertEquals(2, words.getFamiliarity("cherry"));

        words.recordFamiliarityAt("apple", 1, "20240103090000");
        words.recordFamiliarityAt("durian", 1, "20240103090000");
        logInAndChoose(AlertDialog.BUTTON_POSITIVE);           // use the cloud's records
        // The cloud's three words replace the local ones: durian, which the server never had, is
        // dropped, and apple goes back from 1 to 7.
        assertEquals(3, words.countWords());
        assertNull(words.getWord("durian"));
        assertEquals(7, words.getFamiliarity("apple"));
        assertEquals(2, words.getFamiliarity("cherry"));
    }

    private static String fetch(String url) throws Exception {
        // The page is read over HTTP straight from the URL, since the test inspects what the
        // WebView was asked to load.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Presses a button of the member page; returns what the web page it opens shows. */
    private static String openPage(RenberioHomeActivity home, int button) throws Exception {
        memberPage(home).findViewById(button).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(GenericWebActivity.class.getName(), page.getComponent().getClassName());
        GenericWebActivity web = Robolectric.buildActivity(GenericWebActivity.class, page).setup().get();
        // The URL comes from the WebView's last load and is fetched to see what the page would
        // show.
        return fetch(shadowOf((WebView) web.findViewById(R.id.webview_member_center)).getLastLoadedUrl());
    }

    @Test
    public void memberPagesShowTheMembersServerPagesAndThePhotoIsKept() throws Exception {
        RenberioHomeActivity home = openMemberTab();
        ImageButton photo = memberPage(home).findViewById(R.id.btn_member_photo);
        // The photo button gets its drawable once the picture is downloaded, and the saved file
        // must then be non-empty.
        StubServerSupport.await(() -> photo.getDrawable() != null);
        assertTrue(new File(FileUtils.getContentDir(home), home.getString(R.string.member_photo_file)).length() > 0);

        assertTrue(openPage(home, R.id.btn_member_center).contains("Nickname: Amy"));
        // The photo button opens the same member details page as the member center.
        assertTrue(openPage(home, R.id.btn_member_photo).contains("Nickname: Amy"));
        assertTrue(openPage(home, R.id.btn_my_friends).contains("<li>Ben"));
        String myWords = openPage(home, R.id.btn_my_vocs);
        // The word list must be this member's, not the server's page for an unknown member.
        assertTrue(myWords.contains("My words") && !myWords.contains("No such member"));
    }

    @Test
    public void editMemberAsksThePasswordFirst() throws Exception {
        RenberioHomeActivity home = openMemberTab();
        click(home, R.id.btn_edit_member);
        // The password check is a dialog on the home screen, not a separate activity.
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = verify.findViewById(R.id.edit_input_password);
        // The wrong password goes first: the server refuses it and nothing is started.
        password.setText("amy2023");
        verify.findViewById(R.id.btn_next).performClick();
        String refused = home.getString(R.string.msg_input_password_error);
        StubServerSupport.await(() -> refused.equals(dialogMessage()));
        assertEquals(refused, dialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        password.setText("amy2024");
        verify.findViewById(R.id.btn_next).performClick();
        // peekNextStartedActivity waits without taking the intent, so
        // getNextStartedActivityForResult below still returns it.
        StubServerSupport.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MemberInfoActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen receives the member's values, including the password just confirmed.
        assertEquals("Amy", edit.getStringExtra("Nickname"));
        assertEquals("+886912345678", edit.getStringExtra("PhoneNo"));
        assertEquals("amy@example.com", edit.getStringExtra("Email"));
        assertEquals("amy2024", edit.getStringExtra("Password"));
        // The verify dialog is closed once the edit screen has been started.
        assertFalse(verify.isShowing());
    }
}
