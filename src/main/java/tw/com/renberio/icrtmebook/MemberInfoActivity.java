/*
 * Shows a member's nickname, email, phone number and password, first merging any values passed in
 * the launching intent's extras into the "MemberTag" shared preferences. onCreate compares each
 * extra with the stored value, writes it through MemberPrefs only when it is new or different,
 * then fills the text views from the merged values and wires the edit and close buttons. Each edit
 * button starts its own editing activity with a distinct request code, 1001 to 1004.
 * onActivityResult uses that code to route the returned result to the matching view. The view
 * fields are set in onCreate and read later by onActivityResult.
 */
package tw.com.renberio.icrtmebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class MemberInfoActivity extends AppCompatActivity {
    /**
     * These stay null until onCreate looks them up, so onActivityResult checks each one for null
     * before using it.
     */
    private  TextView nicknameView = null;
    private  TextView emailView = null;
    private  TextView emailLabelView = null;
    private  TextView phoneNumberView = null;
    private  TextView passwordView = null;

    /**
     * Passes the current password under "OldPassword" and uses request code 1004, which
     * onActivityResult handles as the password case.
     */
    private void startEditPassword(String oldPassword) {
        Intent intent = new Intent(MemberInfoActivity.this, EditPasswordActivity.class);
        // CLEAR_TOP means that if an instance of the editor is already in the task, the activities
        // above it are cleared rather than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putString("OldPassword", oldPassword);
        intent.putExtras(extras);
        startActivityForResult(intent, 1004);
    }

    /**
     * The email editor gets no extras, unlike the password editor. Its result is matched by code
     * 1002.
     */
    private void startEditEmail() {
        Intent intent = new Intent(MemberInfoActivity.this, EditEmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1002);
    }

    private void startEditNickname() {
        Intent intent = new Intent(MemberInfoActivity.this, EditNicknameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1001);
    }

    private void startEditPhoneNumber() {
        Intent intent = new Intent(MemberInfoActivity.this, EditPhoneNumberActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code other than 1001 to 1004 matches no case and is ignored.
        switch (requestCode) {
            case 1001: { // result from editing nickname
                // A cancelled result, or one without data, leaves the nickname view unchanged.
                if (RESULT_OK != resultCode || data == null) {
                    return;
                }

                String nickname = data.getStringExtra("Nickname");
                if (nicknameView != null && nickname != null) {
                    nicknameView.setText(nickname);
                }
            }
            break;
            case 1002: { // result from editing email
                // This case never reads data. A successful email edit only relabels the field, and
                // the email text view keeps its old value.
                if (RESULT_OK != resultCode || emailLabelView == null) {
                    return;
                }

                // The label becomes the member_email string followed by the
                // pending_for_confirmation string in parentheses, for example "Email(pending)".
                String emailLabel =
                        String.format("%s(%s)", getString(R.string.member_email), getString(R.string.pending_for_confirmation));
                emailLabelView.setText(emailLabel);
            }
            break;
            case 1003: { // result from editing phone number
                if (RESULT_OK != resultCode || data == null) {
                    return;
                }

                // The editor's result is read under "PhoneNumber". onCreate reads the incoming
                // extra under "PhoneNo" instead.
                String phoneNumber = data.getStringExtra("PhoneNumber");
                if (phoneNumberView != null && phoneNumber != null) {
                    phoneNumberView.setText(phoneNumber);
                }
            }
                break;
            case 1004: { // result from editing password
                if (RESULT_OK != resultCode || data == null) {
                    return;
                }

                // The key read here is lowercase "password". The launching extras in onCreate use
                // "Password".
                String password = data.getStringExtra("password");
                if (passwordView != null && password != null) {
                    passwordView.setText(password);
                }
            }
            break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);

        String nickname = null;
        String phoneNumber = null;
        String email = null;
        String password = null;

        // With no extras, all four values stay null and the screen simply shows what is already
        // stored.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nickname = extras.getString("Nickname", null);
            phoneNumber = extras.getString("PhoneNo", null);

            email = extras.getString("Email", null);
            password = extras.getString("Password", null);

        }

        // A mode of 0 is MODE_PRIVATE. Missing keys come back as null, and the matching view is
        // then left unset.
        SharedPreferences pref = this.getSharedPreferences("MemberTag",0);
        String memberNickname = pref.getString("Nickname", null);
        String memberEmail = pref.getString("EmailKey", null);
        String memberPhoneNumber = pref.getString("PhoneNumberKey", null);
        String memberPassword = pref.getString("PasswordKey", null);

        // nickname 不同則更新
        if (nickname != null && (memberNickname == null || nickname.compareTo(memberNickname) != 0)) {
            // A write happens only when the extra is present and differs from the stored value.
            // For example, stored "Amy" and extra "Ann" writes "Ann", while a null extra keeps
            // "Amy".
            MemberPrefs.setNickname(this, nickname);
            // The local copy is updated so the view below shows the new value without rereading
            // preferences.
            memberNickname = nickname;
        }

        // phone number 不同則更新
        if (phoneNumber != null && (memberPhoneNumber == null || phoneNumber.compareTo(memberPhoneNumber) != 0)) {
            MemberPrefs.setPhoneNumber(this, phoneNumber);
            memberPhoneNumber = phoneNumber;
        }

        // email 不同則更新
        if (email != null && (memberEmail == null || email.compareTo(memberEmail) != 0)) {
            MemberPrefs.setEmail(this, email);
            memberEmail = email;
        }

        // password 不同則更新
        if (password != null && (memberPassword == null || password.compareTo(memberPassword) != 0)) {
            MemberPrefs.setPassword(this, password);
            memberPassword = password;
        }


        nicknameView = findViewById(R.id.textview_nickname);
        if (nicknameView != null && memberNickname != null) {
            nicknameView.setText(memberNickname);
        }

        emailView = findViewById(R.id.textview_email);
        if (emailView != null && memberEmail != null) {
            emailView.setText(memberEmail);
        }

        // No text is set on the label here. The reference is kept so that a successful email edit
        // can mark it as pending.
        emailLabelView = findViewById(R.id.textview_email_label);

        phoneNumberView = findViewById(R.id.textview_phone_number);
        if (phoneNumberView != null && memberPhoneNumber != null) {
            phoneNumberView.setText(memberPhoneNumber);
        }

        passwordView = findViewById(R.id.textview_password);
        if (passwordView != null && memberPassword != null) {
            passwordView.setText(memberPassword);
        }

        // One variable is reused for each edit button. A button missing from the layout is skipped
        // instead of causing a null dereference.
        ImageButton ibEdit = findViewById(R.id.btn_edit_nickname);
        if (ibEdit != null) {
            ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEditNickname();
                }
            });
        }

        ibEdit = findViewById(R.id.btn_edit_email);
        if (ibEdit != null) {
            ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEditEmail();
                }
            });
        }

        ibEdit = findViewById(R.id.btn_edit_phone_number);
        if (ibEdit != null) {
            ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEditPhoneNumber();
                }
            });
        }

        // 密碼從SharedPreferences讀出
        ibEdit = findViewById(R.id.btn_edit_password);
        if (ibEdit != null) {
            ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The password is read again at click time rather than reusing the value from
                    // onCreate. It is null if no password is stored.
                    SharedPreferences pref = MemberInfoActivity.this.getSharedPreferences("MemberTag",0);
                    String memberPassword = pref.getString("PasswordKey", null);
                    startEditPassword(memberPassword);
                }
            });
        }

        ImageButton btnClose = findViewById(R.id.bt_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing sets no result, so whichever activity started this screen receives
                    // none.
                    finish();
                }
            });
        }

    }   // end onCreate
}
