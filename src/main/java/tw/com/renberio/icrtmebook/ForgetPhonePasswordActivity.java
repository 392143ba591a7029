/*
 * Guides a member through resetting a password on one screen by switching four panels: phone
 * entry, SMS code entry, new password entry and a result page. The phone button first asks the
 * server through HttpGetTask whether the number is usable. Status 1 starts Firebase phone
 * verification and a 120-second countdown. A successful Firebase sign-in reveals the password
 * panel; that sign-in uses either an auto-completed credential or one built from the typed code
 * and the saved verificationId. The reset button posts the number and password, and an error code
 * of 0 shows the result page. The fields phoneNumber, nationIndex, verificationId and newPassword
 * carry data between these steps, and onCreate must look up the panels and nationIndex before
 * bindViews wires the buttons.
 */
package tw.com.renberio.icrtmebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Description:
 * This activity resets the password of a member after verifying the
 * member's phone number by SMS.
 */

public class ForgetPhonePasswordActivity extends AppCompatActivity {

    // UI
    private LinearLayout phoneLayout;
    /**
     * Receives the phone step's messages: connection failure, number not available, or a server
     * status error.
     */
    private TextView phoneWarningView;
    private EditText phoneInput;

    private LinearLayout verificationLayout;
    private TextView remainingTimeView;
    private TextView verificationWarningView;
    private EditText verificationCodeInput;
    private Button resendCodeButton;
    private Button verificationPrevButton;
    private Button sendCodeButton;

    private LinearLayout passwordLayout;
    private EditText newPasswordInput;
    private EditText passwordAgainInput;
    private TextView passwordWarningView;
    /**
     * Shared by both password fields, so the visibility button always switches them together.
     */
    private boolean passwordVisible = false;

    private LinearLayout resultLayout;

    // data member
    private int nationIndex;
    /**
     * Loaded from the same array resource that fills the spinner, so a spinner position is also an
     * index into this array.
     */
    private String[] nationCodes;
    /**
     * Stays null until onCodeSent stores an id; while it is null, verifyCode ignores any typed
     * code.
     */
    private String verificationId;
    /**
     * Holds the trimmed digits with at most one leading '0' removed. The nation code is added
     * again at each use (resend, reset, login) unless the number starts with a plus sign.
     */
    private String phoneNumber;
    /**
     * Set only after both password fields pass the length and match checks; the login button hands
     * it back to the caller.
     */
    private String newPassword;

    /**
     * Non-null only while a countdown runs. A successful sign-in, the back button and onFinish
     * each set it to null.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * One callback object serves every verifyPhoneNumber call, including resends.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks  =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                // The credential takes the same sign-in path as a typed code, so the panel switch
                // happens in one place.
                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    // The phone number was verified without entering the code manually
                    signInWithCredential(credential);
                }

                // Only a toast is shown here. The countdown keeps running and the verification
                // panel stays, so the user can wait for the resend button.
                @Override
                public void onVerificationFailed(FirebaseException exception) {
                    // Show a message
                    Toast.makeText(
                            ForgetPhonePasswordActivity.this,
                            exception.getMessage(),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCodeSent(String verificationId,
                               PhoneAuthProvider.ForceResendingToken token) {
                    // A resend overwrites the stored id, so a typed code is always checked against
                    // the most recent request.
                    super.onCodeSent(verificationId, token);
                    // The SMS verification code has been sent to the provided phone number.
                    // Save the verification ID so the credential can be built later
                    ForgetPhonePasswordActivity.this.verificationId = verificationId;
                }
            };

    /**
     * Both verification paths end here; the result arrives asynchronously on the activity-bound
     * listener.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth == null)
            return;

        auth.signInWithCredential(credential).addOnCompleteListener(this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // On success the send button is disabled and the timer is cancelled, so a
                        // later onFinish cannot bring back the resend button over the password
                        // panel.
                        if (task.isSuccessful()) {
                            // authentication successfully, go to password input
                            if (sendCodeButton != null)
                                sendCodeButton.setEnabled(false);
                            // Cancelling a CountDownTimer stops further onTick and onFinish calls.
                            if (countDownTimer != null)
                            {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            // Clears the last remaining-time text so it does not linger if the
                            // verification panel is shown again.
                            if (remainingTimeView != null)
                                remainingTimeView.setText("");
                            if (verificationLayout != null)
                                verificationLayout.setVisibility(View.GONE);
                            if (passwordLayout != null)
                                passwordLayout.setVisibility(View.VISIBLE);

                        } else {
                            // verification was failed
                            // If sign in fails, display a message to the user.
                            showAuthError();
                        }
                    }
                });
    }

    /**
     * Send SMS verification code to the given phone number.
     * @param phoneNumber Phone number string with nation code.
     */
    private void sendVerificationCode(String phoneNumber) {
        // An empty number sends nothing, and none of the callbacks will fire.
        if (phoneNumber == null || phoneNumber.length() == 0)
            return;
        // The 120-second timeout matches the 120000 ms countdown in startCountdown, so the resend
        // button appears when this request times out.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber, // Phone number to verify
                120, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
                this, // Activity (for callback binding)
                callbacks); // OnVerificationStateChangedCallbacks
    }

    /**
     * Reset the password of the person with the given phone number.
     * @param phoneNumber Phone number of the member.
     * @param password The new password of the member.
     */
    private void resetPassword(String phoneNumber, String password) {

        // The URL template in resources receives the domain name as its only argument.
        final String url = String.format(
                getString(R.string.url_reset_member_password),
                getString(R.string.renberio_domain_name));
        // Packs both values into one string, e.g. number "+1234567" and password "abc123" give
        // "phone=+1234567,password=abc123".
        final String key = String.format(
                "phone=%s,password=%s", phoneNumber, password);

        // define the behaviors when the reset request completes
        PostRequestTask.PostCallback completeListener = new PostRequestTask.PostCallback() {
            // The password panel stays visible on a network failure, so the user can press reset
            // again.
            @Override
            public void onFailure() {
                // network connection failure
                if (passwordWarningView != null)
                    passwordWarningView.setText(R.string.update_member_info_connection_failure);
            }

            // The response string is parsed as XML to read an error code and an optional
            // description.
            @Override
            public void onSuccess(String str) {
                // Obtain the error code from response
                int errorCode = -1;
                String errorDescription = null;
                // errorCode starts at -1, so a parse exception leaves it at -1 and the response
                // counts as a failure.
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    MebooksXmlHandler xmlHandler = new MebooksXmlHandler();
                    xr.setContentHandler(xmlHandler);
                    InputSource is = new InputSource(new StringReader(str));
                    xr.parse(is);
                    errorCode = xmlHandler.getErrorCode();
                    errorDescription = xmlHandler.getDescription();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only error code 0 counts as success. Any other code shows the server's
                // description, or a generic server-failure message when the description is null or
                // empty.
                if (errorCode == 0) {
                    // Update successfully
                    // Show the result page
                    passwordLayout = (LinearLayout) findViewById(R.id.layout_input_password);
                    // The panels are looked up again before switching, and the fields are
                    // reassigned with the results.
                    if (passwordLayout != null)
                        passwordLayout.setVisibility(View.GONE);
                    resultLayout = (LinearLayout) findViewById(R.id.layout_result_page);
                    if (resultLayout != null)
                        resultLayout.setVisibility(View.VISIBLE);
                } else if (passwordWarningView != null) {
                    // show the error message
                    if (errorDescription != null && errorDescription.length() > 0)
                        passwordWarningView.setText(errorDescription);
                    else
                        passwordWarningView.setText(R.string.update_member_info_server_failure);
                }
            }
        };

        // The task receives this activity, the callback and a progress message; execute gets the
        // URL and the packed key string.
        PostRequestTask postTask = new PostRequestTask(this, completeListener,
                getString(R.string.msg_resetting_member_password));
        postTask.execute(url, key);
    }

    /**
     * Reports through progressListener: onComplete means a network failure, and onProgress(status)
     * carries the parsed status. A null or empty number returns before any request, so no listener
     * method is called.
     */
    private void checkPhoneAvailable(String phoneNumber, ProgressListener progressListener) {
        if (phoneNumber == null || phoneNumber.length() == 0)
            return;

        // The template receives the domain name and the full number, including any nation code.
        String urlText = String.format(getString(R.string.url_verify_binded_phone),
                getString(R.string.renberio_domain_name), phoneNumber);
        // set up a listener for handling the phone check result
        HttpGetTask.PhoneCheckCallback completeListener = new HttpGetTask.PhoneCheckCallback() {
            // The caller treats onComplete as a connection failure, not as normal completion.
            @Override
            public void onFailure() {
                // network connection failure
                if (progressListener != null)
                    progressListener.onComplete();
            }

            @Override
            public void onSuccess(String str) {
                // Obtain the status from response
                int status = -1;
                // status starts at -1, so unparsable XML reaches the caller as -1, which the
                // caller shows as a server error with that number.
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    StatusXmlHandler xmlHandler = new StatusXmlHandler();
                    xr.setContentHandler(xmlHandler);
                    InputSource is = new InputSource(new StringReader(str));
                    xr.parse(is);
                    status = xmlHandler.getStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (progressListener != null)
                    progressListener.onProgress(status);
            }
        };

        HttpGetTask getTask = new HttpGetTask(this, completeListener,
                getString(R.string.msg_verification_in_progress));
        getTask.execute(urlText);
    }

    /**
     * Verify the verification code is valid or not.
     * @param code SMS verification code.
     */
    private void verifyCode(String code) {
        // Without a stored id (no code sent yet) nothing happens and no warning is shown.
        if (verificationId != null) {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential);
        }

    }

    /**
     * Bind UI components to all listeners
     */
    private void bindViews() {

        // Every lookup needs setContentView to have run first. Views stored in fields here are
        // shared with the async callbacks.
        phoneInput = (EditText) findViewById(R.id.edit_input_phone_number);
        phoneWarningView = (TextView) findViewById(R.id.textview_phone_warning);

        Spinner spinner = (Spinner) findViewById(R.id.spinner_nations);
        if (spinner != null)
        {
            spinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A selection only updates nationIndex; this listener does not write
                            // it back to shared preferences.
                            if (position == nationIndex)
                                return;

                            nationIndex = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
            );

            // Built from the same array as nationCodes, so positions line up with nationIndex.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.phone_nations, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // Runs after the listener is attached. Selecting the current index makes
            // onItemSelected return early, leaving nationIndex unchanged.
            spinner.setSelection(nationIndex);
        }
        
        Button phoneNextButton = (Button) findViewById(R.id.btn_phone_next);
        if (phoneNextButton != null) {
            phoneNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Without the input field the button does nothing.
                    if (phoneInput == null)
                        return;

                    // check the phone number is valid or not
                    String phoneNumber = phoneInput.getText().toString().trim();
                    // Removes a single leading zero: "0912" becomes "912", but "00912" only
                    // becomes "0912".
                    if (phoneNumber.length() > 0 && '0' == phoneNumber.charAt(0))
                        phoneNumber = phoneNumber.substring(1);
                    // An input of just "0" is empty after stripping, so it gets the same prompt as
                    // no input.
                    if (phoneNumber.length() == 0)
                    {
                        AppUtils.showMessage(ForgetPhonePasswordActivity.this,
                                R.string.msg_please_input_phone_number);
                        return;
                    }

                    // Saved before the server check because resend, reset and login rebuild the
                    // full number from this field.
                    ForgetPhonePasswordActivity.this.phoneNumber = phoneNumber; // save phone number

                    final String nationCode = CountryCodes.getCountryCode(nationCodes, nationIndex);
                    String tempNumber;
                    // A number typed with a leading plus is used as is; otherwise the selected
                    // nation code is put in front of it.
                    if (CountryCodes.hasPlusPrefix(ForgetPhonePasswordActivity.this.phoneNumber))
                        tempNumber = ForgetPhonePasswordActivity.this.phoneNumber;
                    else
                        tempNumber = nationCode + ForgetPhonePasswordActivity.this.phoneNumber;

                    // A final copy is needed because the anonymous listener below captures it.
                    final String finalNumber = tempNumber;

                    // check the phone number with the server
                    checkPhoneAvailable(tempNumber, new ProgressListener() {
                        // Reached when checkPhoneAvailable reports a network failure.
                        @Override
                        public void onComplete() {
                            // network connection failure
                            if (phoneWarningView != null)
                                phoneWarningView.setText(
                                        R.string.generic_connection_failure);
                        }

                        @Override
                        public void onProgress(int status) {
                            // Status 0 means the number is unavailable and 1 lets the flow
                            // continue. Any other value, including the -1 from a failed parse, is
                            // shown as a server error with the number.
                            if (status == 0)
                            {
                                // the server reports the phone number is not available
                                if (phoneWarningView != null)
                                    phoneWarningView.setText(
                                            R.string.msg_input_phone_is_not_available);
                            }
                            else if (1 == status)
                            {
                                // the server accepts the phone number
                                String languagePrefix = CountryCodes.isTaiwanCode(nationCode) ?
                                        "zh-TW" : "en-US";
                                // Sets the Firebase Auth language before the request, Traditional
                                // Chinese for the Taiwan code and English otherwise.
                                FirebaseAuth.getInstance().setLanguageCode(languagePrefix);

                                // send verification code
                                sendVerificationCode(finalNumber);

                                // go to SMS verification
                                if (phoneLayout != null)
                                    phoneLayout.setVisibility(View.GONE);
                                // Moves to the verification panel with send and back visible and
                                // resend hidden until the countdown ends.
                                if (verificationLayout != null)
                                    verificationLayout.setVisibility(View.VISIBLE);
                                if (sendCodeButton != null)
                                    sendCodeButton.setVisibility(View.VISIBLE);
                                if (verificationPrevButton != null)
                                    verificationPrevButton.setVisibility(View.VISIBLE);
                                if (resendCodeButton != null)
                                    resendCodeButton.setVisibility(View.INVISIBLE);
                                if (verificationWarningView != null)
                                    verificationWarningView.setText("");
                                // Starts a new 120-second countdown that matches the verification
                                // timeout.
                                startCountdown();
                            }
                            else
                            {
                                // server side error
                                String message = String.format(
                                        getString(R.string.msg_server_verification_error),
                                        status);
                                if (phoneWarningView != null)
                                    phoneWarningView.setText(message);
                            }
                        }
                    });
                }
            });
        }


        // The verification panel's views are stored in fields because the timer and the sign-in
        // callbacks update them.
        verificationCodeInput = (EditText) findViewById(R.id.edit_input_verification_code);
        remainingTimeView = (TextView) findViewById(R.id.textview_remaining_time);
        verificationWarningView = (TextView) findViewById(R.id.textview_verification_warning);
        verificationPrevButton = (Button) findViewById(R.id.btn_verification_prev);
        if (verificationPrevButton != null)
        {
            // Cancels the timer so onFinish cannot change buttons later. verificationId is kept,
            // so a code from the earlier request could still be used if that panel were reached
            // again.
            verificationPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // back to input phone number page
                    if (countDownTimer != null)
                    {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    if (verificationLayout != null)
                        verificationLayout.setVisibility(View.GONE);
                    if (phoneLayout != null)
                        phoneLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        sendCodeButton = (Button) findViewById(R.id.btn_send_input_code);
        if (sendCodeButton != null)
        {
            // Clears the old warning first. An empty code only shows a message; otherwise the
            // result arrives later through signInWithCredential.
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (verificationWarningView != null)
                        verificationWarningView.setText("");
                    if (verificationCodeInput != null) {
                        String code = verificationCodeInput.getText().toString().trim();
                        if (code.length() == 0) {
                            AppUtils.showMessage(ForgetPhonePasswordActivity.this,
                                    R.string.msg_please_input_verification_code);
                            return;
                        }

                        // verify the code is valid or not
                        verifyCode(code);
                    }
                }
            });
        }

        resendCodeButton = (Button) findViewById(R.id.btn_resend_verification_code);
        if (resendCodeButton != null)
        {
            // Rebuilds the full number from the saved phoneNumber and the current nationIndex
            // without asking the server again.
            resendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // resend verification code
                    final String nationCode = CountryCodes.getCountryCode(nationCodes, nationIndex);
                    String finalNumber;
                    if (CountryCodes.hasPlusPrefix(phoneNumber))
                        finalNumber = phoneNumber;
                    else
                        finalNumber = nationCode + phoneNumber;

                    // Uses the same language rule as the first send.
                    String languagePrefix = CountryCodes.isTaiwanCode(nationCode) ?
                            "zh-TW" : "en-US";
                    FirebaseAuth.getInstance().setLanguageCode(languagePrefix);

                    // send verification code
                    sendVerificationCode(finalNumber);

                    if (sendCodeButton != null)
                        sendCodeButton.setVisibility(View.VISIBLE);
                    if (verificationPrevButton != null)
                        verificationPrevButton.setVisibility(View.VISIBLE);
                    if (resendCodeButton != null)
                        resendCodeButton.setVisibility(View.INVISIBLE);
                    if (verificationWarningView != null)
                        verificationWarningView.setText("");
                    // The panel's buttons are reset and a new countdown starts, just as on the
                    // first send.
                    startCountdown();
                }
            });
        }

        // The password panel's fields are read by the reset, clear and visibility handlers.
        newPasswordInput = (EditText) findViewById(R.id.edit_input_new_password);
        passwordAgainInput = (EditText) findViewById(R.id.edit_input_password_again);
        passwordWarningView = (TextView) findViewById(R.id.textview_password_warning);

        // set show/hide password button
        final ImageButton visibilityButton =
                (ImageButton) findViewById(R.id.btn_show_password1);
        if (visibilityButton != null)
        {
            // Each click flips passwordVisible, shows the icon for the opposite action, and
            // applies one input type to both fields.
            visibilityButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            passwordVisible = !passwordVisible;
                            visibilityButton.setBackgroundResource(passwordVisible ?
                                    R.drawable.member_pw_hide : R.drawable.member_pw_show);
                            // TYPE_CLASS_TEXT is combined with either the visible-password or the
                            // password variation; the variation alone would not give a text field.
                            int flags = InputType.TYPE_CLASS_TEXT|
                                    (passwordVisible ?
                                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            if (newPasswordInput != null)
                                newPasswordInput.setInputType(flags);
                            if (passwordAgainInput != null)
                                passwordAgainInput.setInputType(flags);
                        }
                    }
            );
        }

        Button clearButton = (Button) findViewById(R.id.btn_clear_input_password);
        if (clearButton != null)
        {
            // Empties both password fields; passwordVisible and any warning text are left
            // unchanged.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newPasswordInput != null)
                        newPasswordInput.setText("");
                    if (passwordAgainInput != null)
                        passwordAgainInput.setText("");
                }
            });
        }

        Button resetButton = (Button) findViewById(R.id.btn_reset_password);
        if (resetButton != null)
        {
            // Validation stops at the first failure: each trimmed password needs at least 6
            // characters ("abc12" is rejected, "abc123" passes), then both must match exactly,
            // case included.
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passwordWarningView != null)
                        passwordWarningView.setText("");
                    if (newPasswordInput != null && passwordAgainInput != null) {
                        String password = newPasswordInput.getText().toString().trim();
                        if (password.length() < 6) {
                            AppUtils.showMessage(ForgetPhonePasswordActivity.this,
                                    R.string.msg_please_input_password1);
                            return;
                        }

                        String password2 = passwordAgainInput.getText().toString().trim();
                        if (password2.length() < 6) {
                            AppUtils.showMessage(ForgetPhonePasswordActivity.this,
                                    R.string.msg_please_input_password2);
                            return;
                        }

                        // compareTo returns 0 only for identical strings, so "Abc123" and "abc123"
                        // count as a mismatch.
                        if (password.compareTo(password2) != 0) {
                            AppUtils.showMessage(ForgetPhonePasswordActivity.this,
                                    R.string.msg_password1_password2_mismatch);
                            return;
                        }

                        // Saved in the field so the login button can return it after the result
                        // page appears.
                        newPassword = password; // save the password
                        // update the password with the server
                        final String nationCode = CountryCodes.getCountryCode(nationCodes, nationIndex);
                        String finalNumber;
                        if (CountryCodes.hasPlusPrefix(phoneNumber))
                            finalNumber = phoneNumber;
                        else
                            finalNumber = nationCode + phoneNumber;

                        // The full number is built with the same nation-code rule as in the phone
                        // step.
                        resetPassword(finalNumber, newPassword);
                    }
                }
            });
        }

        // Returns the full number and the new password to the caller under "PhoneNumberKey" and
        // "PasswordKey" with RESULT_OK.
        Button loginButton = (Button) findViewById(R.id.btn_login_member);
        if (loginButton != null)
        {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String nationCode = CountryCodes.getCountryCode(nationCodes, nationIndex);
                    String finalNumber;
                    if (CountryCodes.hasPlusPrefix(phoneNumber))
                        finalNumber = phoneNumber;
                    else
                        finalNumber = nationCode + phoneNumber;
                    // return phone number and new password to login activity
                    Intent intent = new Intent();
                    intent.putExtra("PhoneNumberKey", finalNumber);
                    intent.putExtra("PasswordKey", newPassword);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        // Finishes without calling setResult, so the caller receives the default canceled result.
        Button quitButton = (Button) findViewById(R.id.btn_quit);
        if (quitButton != null)
        {
            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Shown when signing in with the credential fails.
     */
    private void showAuthError() {
        if (verificationWarningView != null)
            verificationWarningView.setText(R.string.msg_phone_authentication_error);
    }

    /**
     * Without the remaining-time view no timer is created, so onFinish never runs and the resend
     * button is not revealed by this method.
     */
    private void startCountdown() {
        if (remainingTimeView == null)
            return;

        // total wait time: 120 seconds
        // countdown interval: 1 second
        countDownTimer = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished of 95400 gives 95 seconds, formatted as 1 minute and 35
                // seconds through the resource pattern.
                int second = (int) (millisUntilFinished / 1000);
                int minutes = second / 60;
                int seconds = second % 60;
                String timePrompt = getString(R.string.msg_verification_remaining_time);
                String timeDisplay = String.format(Locale.getDefault(),
                        timePrompt, minutes, seconds);
                remainingTimeView.setText(timeDisplay);
            }

            @Override
            public void onFinish() {
                // When time runs out, send and back are hidden and resend is shown, so a new code
                // is the only way forward.
                remainingTimeView.setText(getString(R.string.msg_time_is_up));
                // countdonw is finished
                countDownTimer = null;
                if (sendCodeButton != null)
                    sendCodeButton.setVisibility(View.INVISIBLE);
                if (verificationPrevButton != null)
                    verificationPrevButton.setVisibility(View.INVISIBLE);
                if (resendCodeButton != null)
                    resendCodeButton.setVisibility(View.VISIBLE);
            }
        };

        // start countdown
        countDownTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_phone_password);

        // initialize data member
        verificationId = null;

        // Must be loaded before the saved index is range-checked against its length.
        nationCodes = getResources().getStringArray(R.array.phone_nations);
        // Load the last saved nation index
        SharedPreferences memberInfo = getSharedPreferences("MemberTag", MODE_PRIVATE);
        // -1 is the default when nothing is saved, so the search below runs.
        nationIndex = memberInfo.getInt("NationIndex", -1);
        // A saved index outside the current array, such as one from a longer list, is also
        // replaced.
        if (nationIndex < 0 || nationIndex >= nationCodes.length) {
            // set default as "Taiwan"
            // find the index of "Taiwan"
            nationIndex = 0;
            if (nationCodes != null && nationCodes.length > 0) {
                for (int i = 0; i < nationCodes.length; ++i) {
                    // Picks the first entry that begins with "Taiwan"; if none does, the index
                    // stays 0.
                    if (nationCodes[i].indexOf("Taiwan") == 0) {
                        nationIndex = i;
                        break;
                    }
                }
            }
        }

        // make phone input is visible
        phoneLayout = (LinearLayout) findViewById(R.id.layout_input_phone_number);
        // The phone panel is the starting page, and its reason label is set to the forgot-password
        // text.
        if (phoneLayout != null) {
            phoneLayout.setVisibility(View.VISIBLE);

            //set reason text
            TextView reasonText = (TextView) phoneLayout.
                    findViewById(R.id.textview_reason_for_input);
            if (reasonText != null)
                reasonText.setText(R.string.forget_password);
        }

        // The other three panels start hidden, so only the phone step is visible at first.
        verificationLayout = (LinearLayout) findViewById(R.id.layout_input_verification_code);
        if (verificationLayout != null)
            verificationLayout.setVisibility(View.GONE);
        
        passwordLayout = (LinearLayout) findViewById(R.id.layout_input_password);
        if (passwordLayout != null)
            passwordLayout.setVisibility(View.GONE);

        resultLayout = (LinearLayout) findViewById(R.id.layout_result_page);
        if (resultLayout != null)
            resultLayout.setVisibility(View.GONE);

        // Runs after the panels and nationIndex are set, because the spinner selection uses
        // nationIndex.
        bindViews();

        // The close button finishes the activity without setting a result.
        ImageButton btnClose = (ImageButton) findViewById(R.id.bt_close);
        if(btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}
