/*
 * Shows a web page in an embedded WebView, with a title, back, forward and refresh buttons and a
 * close button. onCreate reads the "UrlAddress" and "Title" intent extras, wires the buttons,
 * shows a cancelable spinner dialog and starts loading either the given URL or a fallback URL from
 * a string resource. The WebViewClient dismisses the spinner and calls updateNavButtons after each
 * page finishes, so the prev and next buttons follow the WebView's history. Fields are set only in
 * onCreate, and every handler null-checks its views, so a layout without some of them still works.
 */
package tw.com.renberio.icrtmebook;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class GenericWebActivity extends AppCompatActivity {

    private WebView webView;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ProgressDialog progressDialog;
    /**
     * Stays null when the launching intent has no "UrlAddress" extra; onCreate then loads the
     * fallback resource URL instead.
     */
    private String url = null;

    /**
     * Enables prev and next from the WebView's back and forward history. Does nothing until
     * webView is assigned in onCreate, and skips any button the layout lacks.
     */
    private void updateNavButtons() {
        if (null == webView)
            return;

        if (null != prevButton)
            prevButton.setEnabled(webView.canGoBack());
        if (null != nextButton)
            nextButton.setEnabled(webView.canGoForward());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_web);

        url = getIntent().getStringExtra("UrlAddress");

        TextView t = (TextView)findViewById(R.id.textview_title);
        if (null != t) {
            String title = getIntent().getStringExtra("Title");
            if (null != title) {
                t.setText(title);
            }
        }

        prevButton = (ImageButton)findViewById(R.id.bt_web_prev);
        if (null != prevButton) {
            // Starts disabled because there is no history before the first page loads;
            // updateNavButtons enables it after a page finishes.
            prevButton.setEnabled(false);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refreshes the buttons before navigating; the state after goBack is set again
                    // when that page finishes loading.
                    updateNavButtons();
                    if (null != webView)
                        webView.goBack();
                }
            });
        }
        nextButton = (ImageButton)findViewById(R.id.bt_web_next);
        if (null != nextButton) {
            nextButton.setEnabled(false);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateNavButtons();
                    if (null != webView)
                        webView.goForward();
                }
            });
        }

        ImageButton button = (ImageButton)findViewById(R.id.bt_web_refresh);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != webView)
                        webView.reload();
                }
            });
        }

        // Shown before loading starts and dismissed in onPageFinished; being cancelable lets the
        // user close it with back if the page is slow.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        WebView wv = (WebView) findViewById(R.id.webview_member_center);
        if (null != wv) {
            // Assigned only when the view exists, so without it webView stays null and every
            // button handler does nothing.
            webView = wv;
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadUrl((null == url) ? GenericWebActivity.this.getString(R.string.url_renberio) : url);
            // A colour of 0x00000000 has zero alpha, so the WebView background is fully
            // transparent.
            wv.setBackgroundColor(0x00000000);
            wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            wv.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                    updateNavButtons();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links load in this same WebView, so each visited page joins its history and
                    // the prev button can return to it.
                    view.loadUrl(url);
                    return false;
                }
            });
        }

        ImageButton backButton = (ImageButton)findViewById(R.id.bt_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends this screen and returns to whatever launched it.
                    finish();
                }
            });
        }
    }

}
