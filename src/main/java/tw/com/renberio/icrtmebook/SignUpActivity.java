/*
 * Registers a new member from a phone number, nickname and password. onCreate loads the nation
 * list and chooses the starting nation, then initViews binds the spinner and the OK button. The
 * button normalises the phone number and validates every field before signUp posts them. When the
 * parsed XML reply has error code 0, the activity finishes with RESULT_OK and returns the phone
 * number and password in the Intent. Otherwise warningView shows the error code with a reason, or
 * a connection-failure text.
 */
package tw.com.renberio.icrtmebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 註冊會員: 以電話號碼、暱稱及密碼建立帳號, 完成後將電話號碼及密碼交回 MemberFragment 登入
 */
public class SignUpActivity extends AppCompatActivity {
    /**
     * Loaded from R.array.phone_nations, the same array the spinner's adapter is built from, so a
     * spinner position indexes it directly.
     */
    private String[] nations;
    /**
     * Index into nations of the chosen country. It is seeded in onCreate before initViews runs and
     * then kept in step with the spinner selection.
     */
    private int nationIndex;
    private TextView warningView;

    /**
     * The URL template takes only the domain, so no stored uid is needed. Nickname and password
     * are URL-encoded, and the phone number is sent exactly as the OK handler built it.
     */
    private void signUp(final String phoneNumber, final String nickname, final String password) {
        String url = String.format(getString(R.string.url_member_sign_up), getString(R.string.renberio_domain_name));
        String params = String.format("phone=%s&password=%s&nickname=%s", phoneNumber, Uri.encode(password), Uri.encode(nickname));

        new PostRequestTask(this, new PostRequestTask.PostCallback() {
            @Override
            public void onSuccess(String response) {
                // Holds -1 unless parsing completes, so a reply the parser rejects is reported
                // with code -1.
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
                if (errorCode == 0) {
                    // 交回電話號碼及密碼, 由 MemberFragment 登入
                    Intent intent = new Intent();
                    intent.putExtra("PhoneNumberKey", phoneNumber);
                    intent.putExtra("PasswordKey", password);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (warningView != null) {
                    // A null description becomes the unknown-reason text. The template receives
                    // the numeric code first, so an unparsable reply shows -1 with that text.
                    String reason = errorMsg != null ? errorMsg : getString(R.string.unknown_reason);
                    warningView.setText(String.format(Locale.getDefault(), getString(R.string.msg_sign_up_failure), errorCode, reason));
                }
            }

            @Override
            public void onFailure() {
                // Reached when the request itself fails, as opposed to the server refusing it.
                if (warningView != null)
                    warningView.setText(R.string.generic_connection_failure);
            }
        }, getString(R.string.msg_signing_up)).execute(url, params);
    }

    /**
     * Must run after nations and nationIndex are set, because it applies nationIndex to the
     * spinner and the OK handler reads both fields.
     */
    private void initViews() {
        warningView = (TextView) findViewById(R.id.textview_warning);
        final EditText phoneEditText = (EditText) findViewById(R.id.edit_input_phone_number);
        final EditText nicknameEditText = (EditText) findViewById(R.id.edit_input_nickname);
        final EditText passwordEditText = (EditText) findViewById(R.id.edit_input_new_password);
        final EditText passwordAgainEditText = (EditText) findViewById(R.id.edit_input_password_again);

        Spinner nationSpinner = (Spinner) findViewById(R.id.spinner_nations);
        if (nationSpinner != null) {
            nationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only this listener changes nationIndex after startup; onNothingSelected
                    // leaves the last choice in place.
                    nationIndex = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.phone_nations, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nationSpinner.setAdapter(adapter);
            // Applies the starting nation only after the adapter is attached, so the position
            // refers to an existing item.
            nationSpinner.setSelection(nationIndex);
        }

        Button okButton = (Button) findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (warningView != null)
                        warningView.setText("");
                    // Only one leading zero is dropped, so 0912345678 becomes 912345678.
                    String phone = phoneEditText.getText().toString().trim();
                    // Remove '0' in front of the original input
                    if (phone.length() > 0 && '0' == phone.charAt(0))
                        phone = phone.substring(1);
                    // Checked after the zero is stripped, so an input of just 0 also gets the
                    // phone prompt.
                    if (phone.length() == 0) {
                        AppUtils.showMessage(SignUpActivity.this, R.string.msg_please_input_phone_number);
                        return;
                    }
                    // A number typed with its own plus prefix is kept as it is. Any other number
                    // gets the selected nation's code placed in front, for example that code
                    // followed by 912345678.
                    if (!CountryCodes.hasPlusPrefix(phone))
                        phone = CountryCodes.getCountryCode(nations, nationIndex) + phone;

                    // Checked only after the phone number passes, so the prompts appear one field
                    // at a time in screen order.
                    String nickname = nicknameEditText.getText().toString().trim();
                    if (nickname.length() == 0) {
                        AppUtils.showMessage(SignUpActivity.this, R.string.msg_please_input_nickname);
                        return;
                    }
                    // Trimmed and required to hold at least six characters: abc12 is refused and
                    // abc123 passes.
                    String password = passwordEditText.getText().toString().trim();
                    if (password.length() < 6) {
                        AppUtils.showMessage(SignUpActivity.this, R.string.msg_please_input_password1);
                        return;
                    }
                    String password2 = passwordAgainEditText.getText().toString().trim();
                    if (password2.length() < 6) {
                        AppUtils.showMessage(SignUpActivity.this, R.string.msg_please_input_password2);
                        return;
                    }
                    // Both entries must match exactly; a zero from compareTo means equal.
                    if (password.compareTo(password2) != 0) {
                        AppUtils.showMessage(SignUpActivity.this, R.string.msg_password1_password2_mismatch);
                        return;
                    }
                    // Reached only after every check passes, with a phone number that already
                    // carries a country code.
                    signUp(phone, nickname, password);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Default nation: the one saved by LoginActivity, else Taiwan
        nations = getResources().getStringArray(R.array.phone_nations);
        // A saved NationIndex is used only when it falls inside the array. The default -1, or a
        // stale index left after the array shrinks, triggers the search below.
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        nationIndex = prefs.getInt("NationIndex", -1);
        if (nationIndex < 0 || nationIndex >= nations.length) {
            nationIndex = 0;
            // Takes the first entry that begins with Taiwan; if none does, index 0 stays.
            for (int i = 0; i < nations.length; ++i) {
                if (nations[i].indexOf("Taiwan") == 0) {
                    nationIndex = i;
                    break;
                }
            }
        }

        // Called after nationIndex is settled, so the spinner opens on the chosen nation.
        initViews();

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
