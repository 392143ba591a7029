/*
 * Changes the member's password. The current password arrives as the OldPassword extra and is kept
 * in oldPassword. The OK button checks that both new-password fields hold at least six characters
 * and are equal, then updatePassword posts the old and new passwords with the stored uid. An error
 * code of zero in the parsed XML reply stores the new password through MemberPrefs and shows a
 * dialog. That dialog's OK returns the password to the caller under password with RESULT_OK; other
 * outcomes show text in warningView.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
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
 * 變更會員密碼; 舊密碼由 MemberInfoActivity 以 "OldPassword" 傳入
 */
public class EditPasswordActivity extends AppCompatActivity {
    /**
     * Set once in onCreate from the launching Intent. It is null when the extra is absent, and
     * then every submission ends silently in updatePassword.
     */
    private String oldPassword;
    private TextView warningView;

    /**
     * Needs both the uid and the old password; without either, it returns with no request and no
     * message.
     */
    private void updatePassword(final String newPassword) {
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        String uid = prefs.getString("UidKey", null);
        if (uid == null || uid.length() == 0 || oldPassword == null)
            return;
        String url = String.format(getString(R.string.url_update_member_password), getString(R.string.renberio_domain_name), uid);
        // Both passwords are URL-encoded, so an '&' or '=' inside a password cannot split the form
        // into extra fields.
        String params = String.format("pwd=%s&newpwd=%s", Uri.encode(oldPassword), Uri.encode(newPassword));

        new PostRequestTask(this, new PostRequestTask.PostCallback() {
            @Override
            public void onSuccess(String response) {
                // Holds -1 unless parsing completes. A rejected reply leaves it at -1 and leaves
                // errorMsg null, which shows the generic server-failure text.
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
                // The new password is saved locally as soon as the server accepts it. The dialog
                // that follows cannot be cancelled, so the activity stays until OK is tapped.
                if (errorCode == 0) {
                    MemberPrefs.setPassword(EditPasswordActivity.this, newPassword);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditPasswordActivity.this);
                    builder.setMessage(R.string.msg_change_password_successfully);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The new password also travels back to the caller in the result
                            // Intent under password.
                            Intent intent = new Intent();
                            intent.putExtra("password", newPassword);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    builder.create().show();
                } else if (warningView != null) {
                    // A non-empty server description is shown as it is; otherwise the generic
                    // server-failure string is used.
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
        setContentView(R.layout.activity_edit_password);

        oldPassword = getIntent().getStringExtra("OldPassword");
        // This layout's warning view has a different id from the other member screens.
        warningView = (TextView) findViewById(R.id.textview_password_warning);
        final EditText passwordEditText = (EditText) findViewById(R.id.edit_input_new_password);
        final EditText passwordAgainEditText = (EditText) findViewById(R.id.edit_input_password_again);

        Button okButton = (Button) findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (warningView != null)
                        warningView.setText("");
                    // Passwords are trimmed first, so leading and trailing spaces never become
                    // part of the new password. Anything shorter than six characters is refused:
                    // abc12 (5) fails and abc123 passes.
                    String password = passwordEditText.getText().toString().trim();
                    if (password.length() < 6) {
                        AppUtils.showMessage(EditPasswordActivity.this, R.string.msg_please_input_password1);
                        return;
                    }
                    // The second field is checked only after the first passes, so each field gets
                    // its own prompt.
                    String password2 = passwordAgainEditText.getText().toString().trim();
                    if (password2.length() < 6) {
                        AppUtils.showMessage(EditPasswordActivity.this, R.string.msg_please_input_password2);
                        return;
                    }
                    // A zero from compareTo means the strings are equal character for character.
                    // For example, abc123 against abc124 gives a nonzero result and shows the
                    // mismatch prompt.
                    if (password.compareTo(password2) != 0) {
                        AppUtils.showMessage(EditPasswordActivity.this, R.string.msg_password1_password2_mismatch);
                        return;
                    }
                    updatePassword(password);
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
