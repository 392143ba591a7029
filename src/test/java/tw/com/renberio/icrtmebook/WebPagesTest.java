/*
 * Opens two screens that show pages: GenericContentActivity with the grammar chapter's
 * explanation, and GenericWebActivity reached from the member tab of RenberioHomeActivity. The
 * shadow WebView loads nothing, so the test pushes history entries and calls the activity's
 * WebViewClient callbacks itself to act out loading a page and following a link.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.renberio.stubserver.StubServer;

/** The app's page screens: a question's explanation, and a web page of the member center browsed on. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void explanationPageShowsTheQuestionsExplanation() throws Exception {
        // Reuses the GRAMMAR row and the html helper of VocQuizActivityTest.
        VocQuizActivity quiz = ServedBooks.openChapter(ServedBooks.openTestBook(app), VocQuizActivityTest.GRAMMAR);
        quiz.findViewById(R.id.quiz_bt_menu_explain).performClick();
        Intent intent = shadowOf(quiz).getNextStartedActivity();
        GenericContentActivity page = Robolectric.buildActivity(GenericContentActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.testing_question_explanation), ((TextView) page.findViewById(R.id.textview_title)).getText().toString());
        assertTrue(VocQuizActivityTest.html(page, R.id.content_webview).contains("Choose the right word."));
        page.findViewById(R.id.common_bt_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void webPageWaitsForItsPageAndGoesBackAfterALink() throws Exception {
        // The member center needs the StubServerSupport server running, a saved login, and the
        // word and bookshelf databases opened before the home activity is built.
        StubServerSupport.start(app);
        MemberPrefs.saveLogin(app, "1001", "amy2024", "+886912345678", "amy@example.com", "Amy");
        new WordDatabase(app).open();
        new BookDatabase(app, "bookshelf.sqlite").openDatabase();
        RenberioHomeActivity home = Robolectric.buildActivity(RenberioHomeActivity.class).setup().get();
        home.findViewById(R.id.btn_tab_member).performClick();
        ShadowLooper.idleMainLooper();
        home.getFragmentManager().findFragmentByTag("Member").getView().findViewById(R.id.btn_member_center).performClick();
        GenericWebActivity web = Robolectric.buildActivity(GenericWebActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.member_center), ((TextView) web.findViewById(R.id.textview_title)).getText().toString());

        WebView view = web.findViewById(R.id.webview_member_center);
        ShadowWebView shadow = shadowOf(view);
        String center = shadow.getLastLoadedUrl();
        // The member center URL carries the saved member id 1001.
        assertTrue(center, center.contains("1001"));
        // The latest dialog shows while the page loads, and onPageFinished dismisses it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadow.pushEntryToHistory(center);                               // the page has loaded
        shadow.getWebViewClient().onPageFinished(view, center);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With one history entry, prev stays disabled.
        assertFalse(web.findViewById(R.id.bt_web_prev).isEnabled());

        // a link to the site's home page stays in the screen; then the previous page is one press away
        String site = app.getString(R.string.url_renberio);
        // shouldOverrideUrlLoading loads the link in the same WebView rather than leaving the
        // screen.
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, site);
        assertEquals(site, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(site);
        shadow.getWebViewClient().onPageFinished(view, site);
        // With two entries prev is enabled. Pressing it calls goBack once, after which canGoBack
        // is false.
        assertTrue(web.findViewById(R.id.bt_web_prev).isEnabled());
        web.findViewById(R.id.bt_web_prev).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(view.canGoBack());
        // The back button finishes the screen.
        web.findViewById(R.id.bt_back).performClick();
        assertTrue(web.isFinishing());
    }
}
