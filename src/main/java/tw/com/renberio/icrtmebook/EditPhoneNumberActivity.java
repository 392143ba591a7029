/*
 * Lets a member bind or change the phone number on their account in two steps. First the full
 * number is checked with the server; if it is free, Firebase phone authentication sends an SMS
 * code, and the typed code is turned into a credential and signed in. A successful sign-in
 * triggers a POST that stores the number on the server and in member preferences, and a dialog
 * then returns it to the caller with RESULT_OK. The typed number, the selected nation index and
 * the verification id are kept in fields, because the next click, the resend click and the final
 * update each rebuild the full number from them. A 120-second countdown, the same length as the
 * SMS timeout, decides whether the send and back buttons or the resend button are shown.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class EditPhoneNumberActivity extends AppCompatActivity {
    /**
     * Number as typed, trimmed and with one leading '0' dropped. It carries no dial code unless
     * the user typed a '+' form, and it is read again by resend and by the final update.
     */
    private String phoneNumber = null;
    /**
     * Entries of the phone_nations array, which also fills the spinner, so positions in both line
     * up.
     */
    private String[] nations = null;
    /**
     * Position in nations and in the spinner. The dial code is looked up from it each time a full
     * number is built rather than saved once, so a spinner change after the check changes the
     * number that is sent and stored.
     */
    private int nationIndex;
    /**
     * Taken from the IsBindingPhone intent extra; it only picks which title, tip and result
     * messages are shown.
     */
    private boolean isBindingPhone = false;
    private LinearLayout phoneInputLayout = null;
    private LinearLayout codeInputLayout = null;
    private EditText phoneEditText;
    private EditText codeEditText;
    private TextView remainingTimeView;
    private TextView warningView;
    private Button sendCodeButton;
    private Button prevButton;
    private Button resendButton;
    /**
     * Non-null only while a countdown runs. It is cancelled and cleared on successful sign-in and
     * by the back button, and it clears itself in onFinish.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Set by onCodeSent; until then verifyCode ignores typed codes.
     */
    private String verificationId;

    /**
     * Firebase reports SMS progress through these callbacks. A verification failure only shows a
     * toast and leaves the screen on the code step.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // Reached when Firebase verifies the number without the user typing the code (instant
            // verification or auto-retrieval), so it goes straight to sign-in, the same path the
            // send-code button takes.
            EditPhoneNumberActivity.this.signInWithCredential(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException exception) {
            Toast.makeText(EditPhoneNumberActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            super.onCodeSent(verificationId, token);
            // Storing the id is what lets the send-code button build a credential later.
            EditPhoneNumberActivity.this.verificationId = verificationId;
        }
    };

    /**
     * Signs in with a credential from either auto-verification or the typed code. On success it
     * disables the send button, stops the countdown and moves on to updateMemberPhone; on failure
     * it shows the authentication error in the warning line. The listener is scoped to this
     * activity, so it is dropped if the activity stops before the task completes.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth == null)
            return;

        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    if (sendCodeButton != null)
                        sendCodeButton.setEnabled(false);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    if (remainingTimeView != null)
                        remainingTimeView.setText("");
                    updateMemberPhone();
                } else {
                    showPhoneAuthError();
                }
            }
        });
    }

    private void sendVerificationCode(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0)
            return;
        // The 120-second timeout matches the timer length in startCountdown, so the on-screen
        // clock runs out together with the SMS code.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120L, TimeUnit.SECONDS, this, verificationCallbacks);
    }

    /**
     * Asks the server whether the full number can be bound and reports through the listener:
     * onComplete on a connection failure, or onProgress with the parsed status on a reply. For a
     * null or empty number nothing is sent and the listener is never called.
     */
    private void checkPhoneNumberAvailable(String phoneNumber, ProgressListener listener) {
        if (phoneNumber == null || phoneNumber.length() == 0)
            return;

        SharedPreferences prefs = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        // Member id, which may be missing; the check then runs without a userid parameter.
        String uid = prefs.getString("UidKey", null);

        String urlFormat = getString(R.string.url_verify_binded_phone);

        String encodedPhone = "";
        try {
            // Encoding keeps a leading '+' from reading as a space in the query string, e.g.
            // "+886912345678" becomes "%2B886912345678".
            encodedPhone = URLEncoder.encode(phoneNumber, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = String.format(urlFormat, getString(R.string.renberio_domain_name), encodedPhone);

        // Joined with '&', so it goes after the parameters the format string already builds.
        if (uid != null && uid.length() > 0)
            url += ("&userid=" + uid);

        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.PhoneCheckCallback() {
            @Override
            public void onFailure() {
                // This method is called when the server's response is failure.
                if (listener != null)
                    listener.onComplete();
            }

            @Override
            public void onSuccess(String response) {
                // This method is called when the server's response is success
                int status = -1;
                // If the XML cannot be parsed, status stays -1, which the caller shows as a server
                // verification error with code -1.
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

    private void showWarning(String msg) {
        if (warningView != null)
            warningView.setText(msg);
    }

    /**
     * Adds a '+' when missing, e.g. "886912345678" becomes "+886912345678". It then shows a
     * non-cancelable dialog, so back presses do not dismiss it. Its OK button returns the number
     * under the PhoneNumber extra with RESULT_OK and closes the screen.
     */
    private void showBindSuccessDialog(String newPhoneNumber) {
        if (newPhoneNumber.length() > 0 && newPhoneNumber.charAt(0) != '+') {
            newPhoneNumber = "+" + newPhoneNumber;
        }
        final String b = newPhoneNumber;
        final AlertDialog.Builder builder = new AlertDialog.Builder(EditPhoneNumberActivity.this);
        builder.setMessage(isBindingPhone ? R.string.msg_bind_phone_number_successfully : R.string.msg_change_phone_number_successfully);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("PhoneNumber", b);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a credential from the stored verification id and the typed code. It does nothing
     * while no code has been sent, so the click is silently ignored.
     */
    private void verifyCode(String verificationCode) {
        if (verificationId != null) {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, verificationCode);
            signInWithCredential(credential);
        }
    }

    /**
     * Looks up the step views and wires the spinner and the next, back, send-code and resend
     * buttons. It runs from onCreate after nationIndex and the two input layouts are set.
     */
    private void initViews() {
        phoneEditText = (EditText)findViewById(R.id.edit_input_phone_number);

        Spinner nationSpinner = (Spinner)findViewById(R.id.spinner_nations);
        if (nationSpinner != null) {
            nationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only records the choice; the spinner's first callback for the preselected
                    // item returns early here.
                    if (position == nationIndex)
                        return;
                    nationIndex = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ArrayAdapter<CharSequence> carrierAdapter = ArrayAdapter.createFromResource(this, R.array.phone_nations, android.R.layout.simple_spinner_item);
            carrierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nationSpinner.setAdapter(carrierAdapter);
            // Preselects the saved or default nation chosen in onCreate, so the dial code used
            // matches what the user sees.
            nationSpinner.setSelection(nationIndex);
        }

        Button nextButton = (Button)findViewById(R.id.btn_phone_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneEditText == null)
                        return;
                    String s = phoneEditText.getText().toString().trim();
                    // Remove '0' in front of the original input
                    if (s.length() > 0 && '0' == s.charAt(0))
                        s = s.substring(1);

                    if (s.length() == 0) {
                        AppUtils.showMessage(EditPhoneNumberActivity.this, R.string.msg_please_input_phone_number);
                        return;
                    }
                    // Stored before the server check so resend and updateMemberPhone can rebuild
                    // the same number later.
                    phoneNumber = s;
                    // Check phone number is available or not
                    String dialCode = CountryCodes.getCountryCode(nations, nationIndex);
                    // The dial code is put only in front of numbers without a '+' prefix. The same
                    // expression appears in resend and updateMemberPhone, so all three must stay
                    // in step.
                    final String phone = CountryCodes.hasPlusPrefix(phoneNumber) ? phoneNumber : dialCode + phoneNumber;
                    checkPhoneNumberAvailable(phone, new ProgressListener() {
                        @Override
                        public void onComplete() {
                            // The check calls onComplete only from its failure path, so here it
                            // means no usable reply arrived.
                            AppUtils.showMessage(EditPhoneNumberActivity.this, getString(R.string.generic_connection_failure));
                        }
                        @Override
                        public void onProgress(int status) {
                            // Status 0 means the number is free, while 1 (already used) and 2
                            // (same as the current number) have their own messages. Any other
                            // value, including -1 from a failed parse, is shown with its number in
                            // the generic server error text.
                            if (status == 0) {
                                // Phone number is available.
                                FirebaseAuth auth = FirebaseAuth.getInstance();
                                // Sets the language of the SMS Firebase sends: Chinese for the
                                // Taiwan dial code, English otherwise.
                                auth.setLanguageCode(CountryCodes.isTaiwanCode(dialCode) ? "zh-TW" : "en-US");
                                // Send verification code to the phone number
                                sendVerificationCode(phone);
                                // Show next input layout
                                if (phoneInputLayout != null)
                                    phoneInputLayout.setVisibility(View.GONE);
                                if (codeInputLayout != null)
                                    codeInputLayout.setVisibility(View.VISIBLE);

                                // Buttons are put in the state a fresh countdown expects: send and
                                // back visible, resend hidden until the timer ends.
                                if (sendCodeButton != null)
                                    sendCodeButton.setVisibility(View.VISIBLE);
                                if (prevButton != null)
                                    prevButton.setVisibility(View.VISIBLE);
                                if (resendButton != null)
                                    resendButton.setVisibility(View.INVISIBLE);
                                if (warningView != null)
                                    warningView.setText("");
                                startCountdown();
                            } else {
                                int strId = 0;
                                if (1 == status)
                                    strId = R.string.msg_this_phone_number_is_used;
                                else if (2 == status)
                                    strId = R.string.msg_phone_number_is_the_same;
                                if (strId != 0) {
                                    AppUtils.showMessage(EditPhoneNumberActivity.this, strId);
                                } else {
                                    String msg = getString(R.string.msg_server_verification_error);
                                    msg = String.format(msg, status);
                                    AppUtils.showMessage(EditPhoneNumberActivity.this, msg);
                                }
                            }
                        }
                    });
                }
            });
        }

        codeEditText = (EditText) findViewById(R.id.edit_input_verification_code);
        remainingTimeView = (TextView) findViewById(R.id.textview_remaining_time);
        warningView = (TextView) findViewById(R.id.textview_verification_warning);
        prevButton = (Button)findViewById(R.id.btn_verification_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going back stops the clock and shows the phone step again; the stored
                    // verification id is kept until a new code replaces it.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    if (codeInputLayout != null)
                        codeInputLayout.setVisibility(View.GONE);
                    if (phoneInputLayout != null)
                        phoneInputLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        sendCodeButton = (Button)findViewById(R.id.btn_send_input_code);
        if (sendCodeButton != null) {
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears an earlier error before the new attempt.
                    if (warningView != null)
                        warningView.setText("");
                    if (codeEditText != null) {
                        String verificationCode = codeEditText.getText().toString().trim();
                        if (verificationCode.length() == 0) {
                            AppUtils.showMessage(EditPhoneNumberActivity.this, R.string.msg_please_input_verification_code);
                            return ;
                        }
                        // The code is only checked locally for being non-empty; Firebase decides
                        // whether it is right, and a wrong code ends in showPhoneAuthError.
                        verifyCode(verificationCode);
                    }
                }
            });
        }

        resendButton = (Button)findViewById(R.id.btn_resend_verification_code);
        if (resendButton != null) {
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebuilds the number as the next button does, using the current spinner
                    // choice. The fresh code sent here makes onCodeSent replace the stored
                    // verification id.
                    String dialCode = CountryCodes.getCountryCode(nations, nationIndex);
                    String phone = CountryCodes.hasPlusPrefix(phoneNumber) ? phoneNumber : dialCode + phoneNumber;
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    auth.setLanguageCode(CountryCodes.isTaiwanCode(dialCode) ? "zh-TW" : "en-US");
                    sendVerificationCode(phone);
                    if (sendCodeButton != null)
                        sendCodeButton.setVisibility(View.VISIBLE);
                    if (prevButton != null)
                        prevButton.setVisibility(View.VISIBLE);
                    if (resendButton != null)
                        resendButton.setVisibility(View.INVISIBLE);

                    if (warningView != null)
                        warningView.setText("");
                    // Restarts the 120-second clock together with the new code.
                    startCountdown();
                }
            });
        }
    }

    /**
     * Called only after a successful sign-in; posts the full number for the member id stored in
     * MemberTag preferences. With no member id it returns silently, leaving the screen open with
     * no message.
     */
    private void updateMemberPhone() {
        SharedPreferences prefs = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        String uid = prefs.getString("UidKey", null);
        if (uid == null || uid.length() == 0)
            return ;
        String urlFormat = getString(R.string.url_member_bind_phone);
        String url = String.format(urlFormat, getString(R.string.renberio_domain_name), uid);
        final String dialCode = CountryCodes.getCountryCode(nations, nationIndex);
        final String newPhoneNumber = CountryCodes.hasPlusPrefix(phoneNumber) ? phoneNumber : dialCode + phoneNumber;
        // Sent as the POST body next to the URL.
        String params = String.format("phone=%s", newPhoneNumber);

        new PostRequestTask(this, new PostRequestTask.PostCallback() {
            @Override
            public void onSuccess(String response) {
                // This method is called when the server's response is success
                String errorMsg = null;
                // Stays -1 when the reply cannot be parsed, and then lands in the failure branch
                // below.
                int errorCode = -1;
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
                    // Only error code 0 counts as success. The number is saved locally before the
                    // dialog returns it to the caller.
                    MemberPrefs.setPhoneNumber(EditPhoneNumberActivity.this, newPhoneNumber);
                    showBindSuccessDialog(newPhoneNumber);
                } else {
                    int resId = isBindingPhone ? R.string.msg_bind_phone_number_failure : R.string.msg_change_phone_number_failure;
                    String str = getString(resId);
                    String reason = errorMsg != null ? errorMsg : getString(R.string.unknown_reason);
                    // The failure text is filled with the error code and the server's description,
                    // or with the unknown-reason text when none was parsed.
                    String msg = String.format(Locale.getDefault(), str, errorCode, reason);
                    showWarning(msg);
                }
            }

            @Override
            public void onFailure() {
                // Sign-in has already succeeded and the send button was disabled, so only the
                // warning text changes here.
                showWarning(getString(R.string.generic_connection_failure));
            }
        }, getString(R.string.msg_changing_phone_number)).execute(url, params);
    }

    private void showPhoneAuthError() {
        if (warningView != null)
            warningView.setText(R.string.msg_phone_authentication_error);
    }

    /**
     * Starts a 120-second countdown that ticks once a second. No timer is created when the
     * remaining-time view is missing, and then the resend button is never revealed by it.
     */
    private void startCountdown() {
        if (remainingTimeView == null) {
            return;
        }
        countDownTimer = new CountDownTimer(120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 95000 ms left gives 95 seconds, shown as minute 1 and second 35.
                int second = (int) (millisUntilFinished/1000);
                int minute = (int) (second/60);
                second = (int) (second%60);
                String str = getString(R.string.msg_verification_remaining_time);
                str = String.format(Locale.getDefault(), str, minute, second);
                remainingTimeView.setText(str);
            }
            @Override
            public void onFinish() {
                remainingTimeView.setText(getString(R.string.msg_time_is_up));
                // Cleared so later cancel calls skip a timer that has already finished.
                countDownTimer = null;
                // Once time is up, only resend remains, because the SMS code has expired with the
                // clock.
                if (sendCodeButton != null)
                    sendCodeButton.setVisibility(View.INVISIBLE);
                if (prevButton != null)
                    prevButton.setVisibility(View.INVISIBLE);
                if (resendButton != null)
                    resendButton.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_number);

        phoneNumber = null;
        // Get the default nation index from SharedPreferences.
        nations = getResources().getStringArray(R.array.phone_nations);
        SharedPreferences prefs = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        // A missing saved index (-1) or one outside the array falls back to the first nation whose
        // name starts with "Taiwan", or to index 0 if none does.
        nationIndex = prefs.getInt("NationIndex", -1);
        if (nationIndex < 0 || nationIndex >= nations.length) {
            nationIndex = 0;
            if (nations != null && nations.length > 0) {
                for (int i = 0; i < nations.length; ++i) {
                    if (nations[i].indexOf("Taiwan") == 0) {
                        nationIndex = i;
                        break;
                    }
                }
            }
        }
        // Check for binding or editing member phone number.
        Intent intent = getIntent();
        // A missing extra means changing an existing number rather than binding a new one.
        isBindingPhone = intent.getBooleanExtra("IsBindingPhone", false);

        TextView titleView = (TextView)findViewById(R.id.textview_title);
        if (titleView != null) {
            // Binding mode shows an empty title and relies on the larger, coloured reason text
            // instead.
            String str = isBindingPhone ? "" : getString(R.string.msg_edit_member_phone_number);
            titleView.setText(str);
        }

        phoneInputLayout = (LinearLayout)findViewById(R.id.layout_input_phone_number);
        if (phoneInputLayout != null) {
            phoneInputLayout.setVisibility(View.VISIBLE);
            TextView reasonView = (TextView)phoneInputLayout.findViewById(R.id.textview_reason_for_input);
            if (reasonView != null) {
                if (isBindingPhone) {
                    reasonView.setText(getString(R.string.msg_bind_member_phone_number));
                    reasonView.setTextColor(ContextCompat.getColor(this, R.color.member_field_name_color));
                    reasonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                } else {
                    reasonView.setText(R.string.msg_change_phone_number_tip);
                    reasonView.setTextColor(Color.BLACK);
                    reasonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
            }
        }

        codeInputLayout = (LinearLayout)findViewById(R.id.layout_input_verification_code);
        // The code step starts hidden; the next button reveals it after a successful server check.
        if (codeInputLayout != null)
            codeInputLayout.setVisibility(View.GONE);

        // Initialise the views.
        initViews();

        ImageButton closeButton = (ImageButton)findViewById(R.id.bt_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing without setting a result leaves the caller with RESULT_CANCELED.
                    finish();
                }
            });
        }
    }
}
