/*
 * Signs a member in by phone number or email plus password, then offers to merge local study
 * records with the cloud copy or to take the cloud copy. onCreate resolves the country index and
 * binds the phone and email layouts before initViews wires the buttons. attemptLogin validates the
 * visible form, builds a login URL and hands it to requestLogin, whose LoginTask callback saves
 * the login through MemberPrefs and records account and password in fields. The success dialog
 * then starts a DataSyncTask from those fields, and onSyncSuccess stores the sync figures in the
 * MemberTag preferences, returns RESULT_OK and closes. A phone password reset started from the
 * forget-password dialog comes back through onActivityResult and logs in directly.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Acts as its own DataSyncTask callback, so both sync choices reach onSyncSuccess on this activity
 * when they succeed.
 */
public class LoginActivity extends AppCompatActivity implements DataSyncTask.SyncCallback {
    /**
     * Country entries from the phone_nations array; nationIndex points into it and is kept in
     * range by onCreate.
     */
    private String[] phoneNations;
    private int nationIndex;

    /**
     * Changed only by the two mode buttons; attemptLogin sends nothing for any value other than 0
     * or 1.
     */
    private int loginMode; // 0: Phone number, 1: Email

    private LinearLayout layoutPhoneNumber;
    private ImageButton btnLoginPhone;
    private RelativeLayout layoutEmail;

    private ImageButton btnLoginEmail;

    private EditText editPhoneNumber;
    private EditText editEmail;
    private EditText editPassword;
    /**
     * Starts false to match a hidden password; each tap on the show-password button flips it and
     * rebuilds the input type.
     */
    private boolean passwordVisible = false;
    /**
     * Set only after MemberPrefs.saveLogin succeeds, from the server-returned email and the typed
     * password; mergeStudyRecords and useCloudRecords do nothing while either is null or empty.
     * attemptLogin and onActivityResult declare locals with the same names, which leave these
     * fields untouched.
     */
    private String account = null;
    private String password = null;
    /**
     * Must run after onCreate has looked up layoutPhoneNumber and layoutEmail, because the first
     * two visibility calls skip null layouts. The screen always starts in phone mode.
     */
    private void initViews() {
        loginMode = 0;
        if (layoutPhoneNumber != null) {
            layoutPhoneNumber.setVisibility(View.VISIBLE);
        }
        if (layoutEmail != null) {
            layoutEmail.setVisibility(View.GONE);
        }
        btnLoginPhone = (ImageButton) findViewById(R.id.btn_login_phone);
        if (btnLoginPhone != null) {
            btnLoginPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the mode that is already active does nothing, so images and focus
                    // are not reset.
                    if (0 == loginMode) {
                        return;
                    }
                    loginMode = 0;
                    // The active mode's button shows its b image and the other button its a image;
                    // the email listener mirrors this.
                    btnLoginPhone.setBackgroundResource(R.drawable.member_signin_phoneb);
                    // btnLoginEmail is looked up after this listener is created, but it is read
                    // only at click time, when it has been assigned.
                    if (null != btnLoginEmail) {
                        btnLoginEmail.setBackgroundResource(R.drawable.member_signin_emaila);
                    }
                    if (layoutEmail != null) {
                        layoutEmail.setVisibility(View.GONE);
                    }
                    if (layoutPhoneNumber != null) {
                        layoutPhoneNumber.setVisibility(View.VISIBLE);
                    }
                    if (editPhoneNumber != null) {
                        editPhoneNumber.requestFocus();
                    }
                }
            });
        }
        btnLoginEmail = (ImageButton) findViewById(R.id.btn_login_email);
        if (btnLoginEmail != null) {
            btnLoginEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (1 == loginMode) {
                        return;
                    }
                    loginMode = 1;
                    btnLoginEmail.setBackgroundResource(R.drawable.member_signin_emailb);
                    if (btnLoginPhone != null) {
                        btnLoginPhone.setBackgroundResource(R.drawable.member_signin_phonea);
                    }
                    if (layoutPhoneNumber != null) {
                        layoutPhoneNumber.setVisibility(View.GONE);
                    }
                    if (layoutEmail != null) {
                        layoutEmail.setVisibility(View.VISIBLE);
                    }
                    if (editEmail != null) {
                        editEmail.requestFocus();
                    }
                }
            });
        }
        editPhoneNumber = (EditText) findViewById(R.id.edit_input_phone_number);
        if (editPhoneNumber != null) {
            // loginMode was just set to 0 above, so the phone field gets the initial focus
            // whenever it exists.
            if (0 == loginMode) {
                editPhoneNumber.requestFocus();
            }
            editPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Next key jumps straight to the password field and the event
                    // is consumed; other actions fall through to default handling.
                    if (EditorInfo.IME_ACTION_NEXT == actionId) {
                        if (editPassword != null) {
                            editPassword.requestFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        editEmail = (EditText) findViewById(R.id.edit_input_email);
        editPassword = (EditText) findViewById(R.id.edit_input_password);
        final ImageButton btnShowPassword = (ImageButton) findViewById(R.id.btn_show_password);
        if (btnShowPassword != null) {
            btnShowPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordVisible = !passwordVisible;
                    // While the password is visible the button shows the hide image, offering the
                    // opposite action.
                    btnShowPassword.setBackgroundResource(passwordVisible ? R.drawable.member_pw_hide : R.drawable.member_pw_show);
                    // The whole input type is rebuilt rather than toggled, e.g. visible gives
                    // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
                    int inputType = InputType.TYPE_CLASS_TEXT;
                    if (passwordVisible) {
                        inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                    } else {
                        inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    }
                    if (editPassword != null) {
                        editPassword.setInputType(inputType);
                    }
                }
            });
        }
        Button btnCancel = (Button) findViewById(R.id.btn_cancel_login);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelLogin();
                }
            });
        }
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptLogin();
                }
            });
        }
        Button btnForgetPassword = (Button) findViewById(R.id.btn_forget_password);
        if (btnForgetPassword != null) {
            btnForgetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgetPasswordDialog();
                }
            });
        }
    }
    private void cancelLogin() {
        finish();
    }
    /**
     * Shows a two-choice dialog for resetting the password by email or by phone; each choice
     * dismisses the dialog before starting its screen.
     */
    private void showForgetPasswordDialog() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout dialogForgetPassword = (RelativeLayout) inflater.inflate(R.layout.layout_choose_login_method, null);
        if (null == dialogForgetPassword) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogForgetPassword);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getWindow() is read after show(), and the transparent background leaves only the
        // inflated layout drawn.
        Window window = dialog.getWindow();
        if (null != window) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        Button btnEmail = (Button) dialogForgetPassword.findViewById(R.id.btn_email);
        if (btnEmail != null) {
            btnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The email reset path expects no result back.
                    Intent intent = new Intent(LoginActivity.this, ForgetEmailPasswordActivity.class);
                    startActivity(intent);
                }
            });
        }
        Button btnPhoneNumber = (Button) dialogForgetPassword.findViewById(R.id.btn_phone_number);
        if (btnPhoneNumber != null) {
            btnPhoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(LoginActivity.this, ForgetPhonePasswordActivity.class);
                    // Request code 1001 is matched in onActivityResult, which logs in with the
                    // phone number and password the reset screen returns.
                    startActivityForResult(intent, 1001);
                }
            });
        }
    }
    /**
     * Reads the form for the current mode, stops with a message at the first invalid field, then
     * URL-encodes account and password into the matching login URL. The keyboard is hidden only
     * when a request was started, since every validation failure returns early.
     */
    private void attemptLogin() {
        String account = null;
        String password = null;
        if (0 == loginMode) {
            if (null != editPhoneNumber) {
                account = editPhoneNumber.getText().toString().trim();
                if (account.length() > 0) {
                    // One leading zero is dropped before the country code is added, e.g.
                    // "0912345678" becomes "912345678"; an input of just "0" becomes empty and is
                    // rejected below.
                    if ('0' == account.charAt(0)) {
                        account = account.substring(1);
                    }
                }
                if (0 == account.length()) {
                    AppUtils.showMessage(this, R.string.login_please_input_valid_phone_number);
                    return;
                }
                String countryCode = CountryCodes.getCountryCode(phoneNations, nationIndex);
                // Numbers that pass CountryCodes.hasPlusPrefix are sent as typed; any other number
                // gets the code for the spinner's current nationIndex prepended.
                if (!CountryCodes.hasPlusPrefix(account)) {
                    account = countryCode + account;
                }
            }
            if (null != editPassword) {
                password = editPassword.getText().toString().trim();
                if (0 == password.length()) {
                    AppUtils.showMessage(this, R.string.login_please_input_password);
                    return;
                }
            }
            // Either value stays null only when its EditText was not found, and then no request is
            // sent.
            if (account == null || password == null) {
                return;
            }
            String encAccount = "";
            String encPassword = "";
            // If encoding throws, the empty strings are kept and still go into the URL.
            try {
                encAccount = URLEncoder.encode(account, "utf-8");
                encPassword = URLEncoder.encode(password, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The url_phone_log_in format takes the domain, then the account, then the password,
            // in that order.
            String url = String.format(getString(R.string.url_phone_log_in), getString(R.string.renberio_domain_name), encAccount, encPassword);
            requestLogin(url, false, account, password);
        } else if (1 == loginMode) {
            if (null != editEmail) {
                account = editEmail.getText().toString().trim();
                if (0 == account.length()) {
                    AppUtils.showMessage(this, R.string.login_please_input_valid_email);
                    return;
                }
                // Non-empty text must also match the platform email pattern; both failures show
                // the same message.
                if (!Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
                    AppUtils.showMessage(this, R.string.login_please_input_valid_email);
                    return;
                }
            }
            if (null != editPassword) {
                password = editPassword.getText().toString().trim();
                if (0 == password.length()) {
                    AppUtils.showMessage(this, R.string.login_please_input_password);
                    return;
                }
            }
            if (account == null || password == null) {
                return;
            }
            String encEmail = "";
            String encPassword = "";
            try {
                encEmail = URLEncoder.encode(account, "utf-8");
                encPassword = URLEncoder.encode(password, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = String.format(getString(R.string.url_email_log_in), getString(R.string.renberio_domain_name), encEmail, encPassword);
            // true marks an email login, which changes how requestLogin picks phone and email from
            // the reply.
            requestLogin(url, true, account, password);
        } else {
            return;
        }
        hideKeyboard(editPassword);
    }
    private void hideKeyboard(EditText editView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editView != null) {
            imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
        }
    }
    /**
     * Runs a LoginTask for the given URL; its callbacks decide what is saved and which message is
     * shown. A null URL starts nothing.
     */
    private void requestLogin(String loginUrl, final boolean isEmail, final String accountInput, final String passwordInput) {
        if (null == loginUrl) {
            return;
        }
        LoginTask loginTask = new LoginTask(this, new LoginTask.LoginCallback() {
            @Override
            public void onLoginSuccess(String email, String activationId, String responsePhone, String responseEmail) {
                String phoneNumber;
                String userEmail;
                // The typed value fills the field matching the login method and the server reply
                // fills the other, e.g. an email login keeps the typed email and takes the phone
                // number from responsePhone.
                if (isEmail) {
                    phoneNumber = responsePhone;
                    userEmail = accountInput;
                } else {
                    phoneNumber = accountInput;
                    userEmail = responseEmail;
                }
                // Only a successful save records the fields and opens the success dialog; the
                // account field then holds the email from the reply, even for a phone login.
                if (MemberPrefs.saveLogin(LoginActivity.this, email, passwordInput, phoneNumber, userEmail, activationId)) {
                    // Member login success!
                    account = email;
                    password = passwordInput;
                    showLoginSuccessDialog();
                }
            }

            @Override
            public void onFailureCode(int errorCode) {
                // Codes 50, 30 and 31 map to fixed messages, with 30 worded for email or phone by
                // login type; any other code is formatted into the unknown-reason message, e.g. 42
                // shows that text with 42 in it.
                int msgId = 0;
                if (50 == errorCode) {
                    msgId = R.string.msg_error_login_db_fail;
                } else if (30 == errorCode) {
                    msgId = isEmail ? R.string.msg_error_no_such_email : R.string.msg_error_no_such_phone_number;
                } else if (31 == errorCode) {
                    msgId = R.string.msg_error_password_mismatch;
                } else {
                    String msg = String.format(Locale.getDefault(), getString(R.string.msg_error_unknown_reason), errorCode);
                    AppUtils.showMessage(LoginActivity.this, msg);
                    return;
                }
                AppUtils.showMessage(LoginActivity.this, msgId);
            }
            @Override
            public void onFailure(String errorText) {
                AppUtils.showMessage(LoginActivity.this, errorText);
            }
        });
        loginTask.execute(loginUrl);
    }

    /**
     * Not cancelable, so the user must choose merging or cloud records; both choices start a sync
     * that reaches onSyncSuccess if it succeeds.
     */
    private void showLoginSuccessDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_login_successfully);
        builder.setMessage(R.string.msg_confirm_merge_study_records);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.msg_merge_study_records, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LoginActivity.this.mergeStudyRecords();
            }
        });
        builder.setPositiveButton(R.string.msg_use_cloud_records, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                useCloudRecords();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Uploads local vocabulary changes since the stored sync time together with local book
     * progress, using the credentials recorded at login.
     */
    private void mergeStudyRecords()
    {
        if (account == null || account.length() <= 0 || password == null || password.length() <= 0) {
            return;
        }
        String syncTime = MemberPrefs.getSyncTime(this);
        String vocabulariesJson = ProgressReport.vocabularyJson(syncTime);
        // An empty JSON string is turned into null, so DataSyncTask gets null rather than "" when
        // there is nothing to send.
        if (vocabulariesJson != null && vocabulariesJson.length() == 0) {
            vocabulariesJson = null;
        }
        String bookProgressJson = ProgressReport.bookProgressJson(this);
        if (bookProgressJson != null && bookProgressJson.length() == 0) {
            bookProgressJson = null;
        }
        String url = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync), getString(R.string.renberio_domain_name));

        // The activity serves both as the context and as the SyncCallback.
        DataSyncTask dataSyncTask = new DataSyncTask(this, account, password, syncTime, this);
        dataSyncTask.execute(url, vocabulariesJson, bookProgressJson);
    }
    /**
     * Like mergeStudyRecords but passes no vocabulary JSON and a null sync time, sending only the
     * book progress.
     */
    private void useCloudRecords() {
        if (account == null || account.length() <= 0 || password == null || password.length() <= 0) {
            return;
        }
        String vocabulariesJson = null;
        String bookProgressJson = ProgressReport.bookProgressJson(this);
        if (bookProgressJson != null && bookProgressJson.length() == 0) {
            bookProgressJson = null;
        }
        String url = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync), getString(R.string.renberio_domain_name));

        DataSyncTask dataSyncTask = new DataSyncTask(this, account, password, null, this);
        dataSyncTask.cancel();
        dataSyncTask.execute(url, vocabulariesJson, bookProgressJson);
    }
    /**
     * Stores the sync time, counts and percentage strings in the MemberTag preferences, the same
     * file that holds NationIndex, then returns RESULT_OK and closes. This is the only place the
     * activity sets a result.
     */
    @Override // DataSyncTask.SyncCallback
    public void onSyncSuccess(final String syncTime, final int mebooks, final int finishedbooks, final int words, final int finishedwords, final String geptPercentages, final String ceecPercentages, final String toeicPercentages)
    {
        SharedPreferences pref = getSharedPreferences("MemberTag", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SyncTime", syncTime);
        editor.putInt("SyncMyMebooks", mebooks);
        editor.putInt("SyncMyFinishedBooks", finishedbooks);
        editor.putInt("SyncMyWords", words);
        editor.putInt("SyncMyFinishedWords", finishedwords);
        editor.putString("SyncGeptPercentages", geptPercentages);
        editor.putString("SyncCeecPercentages", ceecPercentages);
        editor.putString("SyncToeicPercentages", toeicPercentages);
        // apply() writes in the background, so the finish() below does not wait for the disk.
        editor.apply();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the phone reset started with request code 1001 is handled; the returned number is
        // used as is, without the zero stripping or country code step of attemptLogin, and
        // requestLogin is told it is a phone login.
        if (1001 == requestCode && RESULT_OK == resultCode && data != null) {
            String account = data.getStringExtra("PhoneNumberKey");
            String password = data.getStringExtra("PasswordKey");
            String encAccount = "";
            String encPassword = "";
            try {
                encAccount = URLEncoder.encode(account, "utf-8");
                encPassword = URLEncoder.encode(password, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = String.format(getString(R.string.url_phone_log_in), getString(R.string.renberio_domain_name), encAccount, encPassword);
            LoginActivity.this.requestLogin(url, false, account, password);
        }
    }

    /**
     * Resolves the country index before building views, because the spinner's initial selection
     * and attemptLogin both read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneNations = getResources().getStringArray(R.array.phone_nations);
        SharedPreferences pref = getSharedPreferences("MemberTag", MODE_PRIVATE);
        nationIndex = pref.getInt("NationIndex", -1);
        // A missing (-1) or out-of-range stored index falls back to the first entry starting with
        // "Taiwan", or to 0 if none does.
        if (nationIndex < 0 || nationIndex >= phoneNations.length) {
            nationIndex = 0;
            if (phoneNations != null && phoneNations.length > 0) {
                for (int i = 0; i < phoneNations.length; ++i) {
                    if (0 == phoneNations[i].indexOf("Taiwan")) {
                        nationIndex = i;
                        break;
                    }
                }
            }
        }
        Spinner spinnerNations = (Spinner) findViewById(R.id.spinner_nations);
        if (spinnerNations != null) {
            spinnerNations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // setSelection below fires this listener with the current index; the equality
                    // check keeps that from rewriting the preference.
                    if (position == nationIndex) {
                        return;
                    }
                    nationIndex = position;

                    SharedPreferences pref = getSharedPreferences("MemberTag", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("NationIndex", nationIndex);
                    editor.apply();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            ArrayAdapter<CharSequence> messageAdapter = ArrayAdapter.createFromResource(this, R.array.phone_nations, android.R.layout.simple_spinner_item);
            messageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerNations.setAdapter(messageAdapter);
            spinnerNations.setSelection(nationIndex);
        }
        // Both layouts must be found before initViews, which sets their starting visibility.
        layoutPhoneNumber = (LinearLayout) findViewById(R.id.layout_phone_number);
        layoutEmail = (RelativeLayout) findViewById(R.id.layout_email);
        initViews();
    }
}
