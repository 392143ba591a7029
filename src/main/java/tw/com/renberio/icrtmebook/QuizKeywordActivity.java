/*
 * Shows keyword text passed in the intent's "ContentKey" extra in a WebView, with a back button
 * that closes the screen. onCreate passes the text through AppUtils.replaceSpecialChars before
 * loadKeyword wraps and loads it.
 */
package tw.com.renberio.icrtmebook;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class QuizKeywordActivity extends AppCompatActivity {
    private String content;
    private void loadKeyword()
    {
        WebView webView = findViewById(R.id.content_webview);
        if (webView == null)
            return;

        // A null or empty keyword leaves the WebView blank.
        if (content == null || content.length() == 0)
            return;

        String strPageHTML = AppUtils.wrapHtml(content, 130);
        // Relative references in the page resolve against the app's bundled assets.
        String baseURL = "file:///android_asset/";
        webView.loadDataWithBaseURL(baseURL, strPageHTML, "text/html", "utf-8", "");
        // Made transparent so the layout's own background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_keyword);

        content = getIntent().getStringExtra("ContentKey");
        content = AppUtils.replaceSpecialChars(content);
        getIntent().getStringExtra("BookID");

        ImageButton backButton = findViewById(R.id.common_bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuizKeywordActivity.this.finish();
                }
            });
        }

        loadKeyword();
    }
}
