/*
 * Shows text passed in the intent's "ContentKey" extra as an HTML page in a WebView, with a back
 * button that closes the screen. onCreate reads the content and the "BookID" folder name before
 * calling loadContent, which needs both fields set.
 */
package tw.com.renberio.icrtmebook;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import tw.com.renberio.mebookv3.StorageHelper;

public class NosTextActivity extends AppCompatActivity {
    private String content;
    private String folder;

    /**
     * CRLF line breaks become <br> so the text keeps its lines in HTML. The base URL is the book's
     * folder under the storage path, so relative links and images in the text resolve there.
     */
    private void loadContent()
    {
        if (content == null)
            return;

        WebView webview = findViewById(R.id.content_webview);
        if (webview == null)
            return;

        String text = content.replace("\r\n", "<br>");
        String html = AppUtils.wrapHtml(text, 130);
        String path = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), folder);
        webview.loadDataWithBaseURL(path, html, "text/html", "utf-8", "");
        webview.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nos_text);

        content = getIntent().getStringExtra("ContentKey");
        folder = getIntent().getStringExtra("BookID");

        loadContent();

        ImageButton backButton = findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NosTextActivity.this.finish();
                }
            });
        }
    }
}
