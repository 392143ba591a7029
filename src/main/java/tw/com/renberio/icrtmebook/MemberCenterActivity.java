/*
 * Shows the member center web page for the account passed in the launching Intent, inside a
 * WebView framed by back, forward, refresh and close buttons. A spinner dialog is shown at start
 * and dismissed whenever a page finishes loading, which is also when the back and forward buttons
 * are updated to match the WebView's history.
 */
package tw.com.renberio.icrtmebook;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class MemberCenterActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressDialog progressDialog;
    private ImageButton prevButton;
    private ImageButton nextButton;

    /**
     * Enables back and forward only when the WebView has history in that direction; does nothing
     * before the WebView has been found.
     */
    private void updateNavButtons() {
        if (null == webView) {
            return;
        }
        if (prevButton != null) {
            prevButton.setEnabled(webView.canGoBack());
        }
        if (nextButton != null) {
            nextButton.setEnabled(webView.canGoForward());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center);

        prevButton = (ImageButton) findViewById(R.id.bt_web_prev);
        if (prevButton != null) {
            prevButton.setEnabled(false);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This reads history before goBack runs; onPageFinished updates the buttons
                    // again once the new page has loaded.
                    updateNavButtons();
                    if (webView != null) {
                        webView.goBack();
                    }
                }
            });
        }
        nextButton = (ImageButton) findViewById(R.id.bt_web_next);
        if (nextButton != null) {
            nextButton.setEnabled(false);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateNavButtons();
                    if (webView != null) {
                        webView.goForward();
                    }
                }
            });
        }
        ImageButton btnRefresh = (ImageButton) findViewById(R.id.bt_web_refresh);
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.reload();
                    }
                }
            });
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The local is copied into the field only when found, so updateNavButtons and the buttons
        // see null otherwise.
        WebView webView = (WebView) findViewById(R.id.webview_member_center);
        if (null != webView) {
            this.webView = webView;
            webView.getSettings().setJavaScriptEnabled(true);
            String account = getIntent().getStringExtra("EmailKey");
            String password = getIntent().getStringExtra("PasswordKey");
            // The page loads only with a non-empty EmailKey extra; account and password are
            // URI-encoded into url_member_center after the domain.
            if (account != null && account.length() > 0) {
                String fmt = getString(R.string.url_member_center);
                String url = String.format(fmt, getString(R.string.renberio_domain_name), Uri.encode(account), Uri.encode(password));
                webView.loadUrl(url);

                // A fully transparent background lets the activity layout show through behind the
                // page.
                webView.setBackgroundColor(0x00000000);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setWebViewClient(new WebViewClient() {
                // Runs for each finished page, dismissing the dialog shown in onCreate and syncing
                // the nav buttons with the new history.
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                    updateNavButtons();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    webView.loadUrl(url);
                    return false;
                }
            });
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
