/*
 * Shows a titled page whose body is the "ContentKey" intent string, wrapped as HTML by
 * AppUtils.wrapHtml and loaded into a WebView. onCreate sets the title, stores the key, wires the
 * back button and then calls loadContent.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class GenericContentActivity extends AppCompatActivity {
    private String contentKey;

    private void loadContent() {
        // load web view content
        WebView webview = (WebView) findViewById(R.id.content_webview);
        if (webview == null)
            return;

        // A missing or empty key leaves the WebView untouched.
        if (contentKey != null && contentKey.length() != 0) {

            // With the asset folder as base URL, relative links in the wrapped HTML are resolved
            // against the app's bundled assets.
            webview.loadDataWithBaseURL("file:///android_asset/",
                    AppUtils.wrapHtml(contentKey, 130),
                    "text/html", "utf-8", "");
            // A color of 0 is fully transparent, so the layout background shows through.
            webview.setBackgroundColor(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_content);

        // Set page title
        TextView titleText = (TextView) findViewById(R.id.textview_title);
        if (titleText != null) {
            String contentTitle = getIntent().getStringExtra("Title");
            // A missing title keeps whatever text the layout defines.
            if (contentTitle != null) {
                titleText.setText(contentTitle);
            }
        }

        contentKey = getIntent().getStringExtra("ContentKey");

        ImageButton btnGoBack = (ImageButton) findViewById(R.id.common_bt_back);
        if (btnGoBack != null) {
            btnGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }


        loadContent();
    }
}
