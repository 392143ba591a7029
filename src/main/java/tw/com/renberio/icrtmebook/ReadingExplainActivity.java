/*
 * Shows an explanation text, passed in through the launching Intent, as HTML in a WebView, with a
 * back button that closes the screen. onCreate reads the text into a field, wires the button, then
 * calls showExplain to render it.
 */
package tw.com.renberio.icrtmebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class ReadingExplainActivity extends AppCompatActivity {
    private String explainText;

    /**
     * Returns without rendering when no text was passed or the layout has no WebView.
     */
    private void showExplain() {
        if (explainText == null) return;
        // load content
        WebView webView = (WebView) findViewById(R.id.content_webview);
        if (webView == null) return;
        // Using the asset folder as base URL lets relative references inside the wrapped HTML
        // resolve against the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", AppUtils.wrapHtml(explainText, 130), "text/html", "utf-8", "");
        // Color 0 is fully transparent, so the layout's background shows behind the text.
        webView.setBackgroundColor(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_explain);

        Intent intent = getIntent();
        // A missing ExplainText key yields null, which showExplain treats as nothing to show.
        explainText = intent.getExtras().getString("ExplainText", null);

        ImageButton button = (ImageButton) findViewById(R.id.btn_back);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        showExplain();
    }
}
