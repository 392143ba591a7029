/*
 * Handles a forgotten password for an email account. The typed address is checked locally for
 * format and then with the server, and only an address the server reports with status 1 gets a
 * reset request. The reset reply is shown as HTML in a WebView. Other statuses, and connection
 * failures from either request, are written to the warning line.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ForgetEmailPasswordActivity extends AppCompatActivity {
    /**
     * Used by the OK button and both request callbacks to show errors inline; cleared at the start
     * of each OK click.
     */
    private TextView warningView;

    /**
     * Called before validation, so the keyboard closes even when the input is then rejected.
     */
    private void hideKeyboard(EditText emailEditText) {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && emailEditText != null)
            imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
    }

    /**
     * Requests a reset mail for the address. The server's reply body is shown as a page, and a
     * connection failure goes to the warning line. A null or empty address sends nothing.
     */
    private void sendResetPasswordEmail(String email) {
        if (email == null || email.length() == 0)
            return;
        String urlFormat = getString(R.string.url_reset_password_using_email);
        String url = String.format(urlFormat, getString(R.string.renberio_domain_name), Uri.encode(email));

        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.PhoneCheckCallback() {
            @Override
            public void onFailure() {
                // This method is called when the server's response is failure.
                if (warningView != null)
                    warningView.setText(R.string.generic_connection_failure);
            }

            @Override
            public void onSuccess(String response) {
                // This method is called when the server's response is success
                showResultPage(response);
            }
        }, getString(R.string.msg_please_wait));
        task.execute(url);
    }

    /**
     * Asks the server whether the address is registered. A connection failure is written straight
     * to the warning line and the listener is not told. A reply is parsed into a status for
     * onProgress, or -1 when parsing fails.
     */
    private void checkEmailAvailable(String email, ProgressListener listener) {
        if (email == null || email.length() == 0)
            return;

        String urlFormat = getString(R.string.url_verify_binded_email);
        String url = String.format(urlFormat, getString(R.string.renberio_domain_name), Uri.encode(email), "");
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.PhoneCheckCallback() {
            @Override
            public void onFailure() {
                // This method is called when the server's response is failure.
                if (warningView != null)
                    warningView.setText(R.string.generic_connection_failure);
            }

            @Override
            public void onSuccess(String response) {
                // This method is called when the server's response is success
                int status = -1;
                try {
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    StatusXmlHandler handler = new StatusXmlHandler();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(new StringReader(response)));
                    status = handler.getStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null)
                    listener.onProgress(status);
            }
        }, getString(R.string.msg_verification_in_progress));
        task.execute(url);
    }

    /**
     * Shows the reply in the WebView and makes it visible; an empty or null reply leaves it as it
     * was. The asset-folder base URL lets relative links and images in the HTML load from the
     * app's assets.
     */
    private void showResultPage(String html) {
        if (html == null || html.length() == 0)
            return;

        WebView webView = (WebView)findViewById(R.id.webview_result);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
        }
    }

    private void initViews() {
        warningView = (TextView)findViewById(R.id.textview_warning);
        final EditText emailEditText = (EditText)findViewById(R.id.edit_input_email);
        Button okButton = (Button)findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (emailEditText == null)
                        return ;
                    if (warningView != null)
                        warningView.setText("");
                    hideKeyboard(emailEditText);
                    // Trimmed first, then tested for being empty and against
                    // Patterns.EMAIL_ADDRESS, before any network call is made.
                    String email = emailEditText.getText().toString().trim();
                    if (email.length() == 0) {
                        AppUtils.showMessage(ForgetEmailPasswordActivity.this, R.string.msg_please_input_email);
                        return;
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        AppUtils.showMessage(ForgetEmailPasswordActivity.this, R.string.msg_please_input_valid_email_address);
                        return ;
                    }
                    // Check the email by server
                    checkEmailAvailable(email, new ProgressListener() {
                        @Override
                        public void onComplete() {
                            if (warningView != null)
                                warningView.setText(R.string.generic_connection_failure);
                        }
                        @Override
                        public void onProgress(int status) {
                            // Here status 1 means the address exists and 0 that it is not
                            // registered. Anything else, including -1 from a failed parse, is
                            // shown with its number.
                            if (status == 0) {
                                // The email is not available.
                                if (warningView != null)
                                    warningView.setText(R.string.msg_input_email_is_not_available);
                            } else if (1 == status) {
                                // The email is available and
                                // send password reset mail to user.
                                sendResetPasswordEmail(email);
                            } else {
                                String msg = getString(R.string.msg_server_verification_error);
                                msg = String.format(msg, status);
                                if (warningView != null)
                                    warningView.setText(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_email_password);

        // Sets up warningView before any click or callback can use it.
        initViews();

        ImageButton closeButton = (ImageButton)findViewById(R.id.bt_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
