// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication).
// Signs in with a phone credential when its code is the one PhoneAuthProvider sent
// with that verification id; otherwise the task fails with a FirebaseException.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private String languageCode;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (PhoneAuthProvider.verifiedPhoneNumber(credential) == null)
            return new Task<AuthResult>(new FirebaseException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        return new Task<AuthResult>(null);
    }
}
