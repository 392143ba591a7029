/*
 * Lets a signed-in member enter an email address, checks its form on the device, and posts it with
 * the member's stored uid to the bind-email URL. onCreate sets the title from the IsBindingEmail
 * extra and wires the buttons. The OK button validates the input and calls updateMemberEmail,
 * whose callback parses the XML reply with MebooksXmlHandler. An error code of zero stores the
 * email through MemberPrefs and shows a confirmation dialog that ends the activity with RESULT_OK.
 * Any other outcome keeps the activity open and writes the reason into warningView.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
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

/**
 * 綁定或變更會員的電子郵件; 伺服端寄出確認信, 確認後生效
 */
public class EditEmailActivity extends AppCompatActivity {
    /**
     * Shared by the click handler and both request callbacks. It is cleared before each attempt
     * and receives server or connection failure text, and every write is guarded in case the
     * layout lacks it.
     */
    private TextView warningView;

    /**
     * Posts an address that has already been validated. It returns without a request or any
     * message when the MemberTag preferences hold no UidKey or an empty one, because the URL needs
     * the uid.
     */
    private void updateMemberEmail(final String email) {
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        String uid = prefs.getString("UidKey", null);
        if (uid == null || uid.length() == 0)
            return;
        // The URL template takes the domain name first and the uid second.
        String url = String.format(getString(R.string.url_member_bind_email), getString(R.string.renberio_domain_name), uid);
        String params = String.format("email=%s", Uri.encode(email));

        new PostRequestTask(this, new PostRequestTask.PostCallback() {
            @Override
            public void onSuccess(String response) {
                // Starts at -1 so that a reply the parser rejects is treated as a failure. Such a
                // reply skips both assignments below and leaves errorMsg null, which leads to the
                // generic server-failure text.
                int errorCode = -1;
                String errorMsg = null;
                try {
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    MebooksXmlHandler handler = new MebooksXmlHandler();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(new StringReader(response)));
                    errorCode = handler.getErrorCode();
                    errorMsg = handler.getDescription();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Zero is the only success code. The address is saved locally as soon as the
                // server accepts it, before the dialog appears.
                if (errorCode == 0) {
                    MemberPrefs.setEmail(EditEmailActivity.this, email);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditEmailActivity.this);
                    builder.setMessage(getString(R.string.msg_email_confirmation_sent, email));
                    // Back or an outside touch cannot dismiss this dialog, so only OK finishes the
                    // activity and reports RESULT_OK.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    builder.create().show();
                } else if (warningView != null) {
                    // A non-empty description from the reply is shown as it is; a null or empty
                    // one falls back to the generic server-failure string.
                    if (errorMsg != null && errorMsg.length() > 0)
                        warningView.setText(errorMsg);
                    else
                        warningView.setText(R.string.update_member_info_server_failure);
                }
            }

            @Override
            public void onFailure() {
                // Reached when the request itself fails, as opposed to the server refusing it.
                if (warningView != null)
                    warningView.setText(R.string.update_member_info_connection_failure);
            }
        }, getString(R.string.msg_updating_member_info)).execute(url, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_email);

        // 綁定電子郵件 (來自 MemberFragment) 或變更電子郵件 (來自 MemberInfoActivity)
        boolean isBindingEmail = getIntent().getBooleanExtra("IsBindingEmail", false);
        // The same layout serves both binding and changing the email; only the title differs.
        TextView titleView = (TextView) findViewById(R.id.textview_title);
        if (titleView != null)
            titleView.setText(isBindingEmail ? R.string.msg_bind_member_email : R.string.msg_edit_member_email);

        warningView = (TextView) findViewById(R.id.textview_warning);
        final EditText emailEditText = (EditText) findViewById(R.id.edit_input_email);
        Button okButton = (Button) findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the failure text left by the previous attempt.
                    if (warningView != null)
                        warningView.setText("");
                    // Trimmed input is checked in two steps. Empty input gets its own prompt
                    // first, then Patterns.EMAIL_ADDRESS rejects strings such as name@ without
                    // contacting the server.
                    String email = emailEditText.getText().toString().trim();
                    if (email.length() == 0) {
                        AppUtils.showMessage(EditEmailActivity.this, R.string.msg_please_input_email);
                        return;
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        AppUtils.showMessage(EditEmailActivity.this, R.string.msg_please_input_valid_email_address);
                        return;
                    }
                    updateMemberEmail(email);
                }
            });
        }

        // Closing finishes without setResult, so the caller receives RESULT_CANCELED.
        ImageButton closeButton = (ImageButton) findViewById(R.id.bt_close);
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
