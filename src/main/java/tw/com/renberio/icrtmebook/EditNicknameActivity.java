/*
 * Edits the member's nickname. The field is prefilled from the MemberTag preferences, the OK
 * button refuses blank input, and updateNickname posts the new name with the stored uid. When the
 * parsed XML reply carries error code 0, the nickname is stored through MemberPrefs and the
 * activity finishes at once with RESULT_OK and a Nickname extra. Other replies and connection
 * failures stay on screen as text in warningView.
 */
package tw.com.renberio.icrtmebook;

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
 * 變更會員暱稱
 */
public class EditNicknameActivity extends AppCompatActivity {
    private TextView warningView;

    /**
     * Returns without a request or any message when no uid is stored.
     */
    private void updateNickname(final String nickname) {
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        String uid = prefs.getString("UidKey", null);
        if (uid == null || uid.length() == 0)
            return;
        String url = String.format(getString(R.string.url_update_member_nickname), getString(R.string.renberio_domain_name), uid);
        // The nickname is URL-encoded because spaces, '&' or non-ASCII characters would otherwise
        // break the form body.
        String params = String.format("nickname=%s", Uri.encode(nickname));

        new PostRequestTask(this, new PostRequestTask.PostCallback() {
            @Override
            public void onSuccess(String response) {
                // Holds -1 until the reply parses. A parse exception leaves it at -1 and leaves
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
                // No dialog is shown on success; the activity ends immediately and hands the new
                // name back in the result Intent under Nickname.
                if (errorCode == 0) {
                    MemberPrefs.setNickname(EditNicknameActivity.this, nickname);
                    Intent intent = new Intent();
                    intent.putExtra("Nickname", nickname);
                    setResult(RESULT_OK, intent);
                    finish();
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
        setContentView(R.layout.activity_edit_nickname);

        warningView = (TextView) findViewById(R.id.textview_warning);
        final EditText nicknameEditText = (EditText) findViewById(R.id.edit_input_nickname);
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        // Reads the Nickname key and defaults to an empty field when nothing was saved.
        nicknameEditText.setText(prefs.getString("Nickname", ""));

        Button okButton = (Button) findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (warningView != null)
                        warningView.setText("");
                    // Whitespace-only input trims to empty and is refused. No other local check is
                    // made; if the server refuses the name, its description is shown.
                    String nickname = nicknameEditText.getText().toString().trim();
                    if (nickname.length() == 0) {
                        AppUtils.showMessage(EditNicknameActivity.this, R.string.msg_please_input_nickname);
                        return;
                    }
                    updateNickname(nickname);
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
