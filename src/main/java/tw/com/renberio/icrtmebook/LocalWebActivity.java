/*
 * Shows a page in a WebView, loaded from the LocalUrl intent extra, under a title from the Title
 * extra. A back button closes the screen.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

/**
 * 顯示程式內附的網頁 (如內建的背單字說明).
 */
public class LocalWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_web);

        TextView titleView = (TextView) findViewById(R.id.textview_title);
        if (titleView != null) {
            // A missing Title extra leaves the title empty.
            titleView.setText(getIntent().getStringExtra("Title"));
        }

        WebView webView = (WebView) findViewById(R.id.content_webview);
        String url = getIntent().getStringExtra("LocalUrl");
        // Without a URL the WebView stays blank; otherwise the URL is loaded exactly as given.
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }

        // The back button only finishes this activity.
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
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
