// Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase Authentication).
// No SMS service here: verifyPhoneNumber makes a 6-digit code for the number,
// keeps it as the "sent SMS" (a test reads it with getSentCode(phoneNumber)) and
// answers through the callbacks: onCodeSent with a new verification id, or
// onVerificationFailed when the number is not "+" and digits. Callbacks arrive
// later on the main thread.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    private static PhoneAuthProvider instance;

    // verification id -> the code sent with it, and phone number -> its last code
    private static final Map<String, PhoneAuthCredential> sentByVerificationId = new HashMap<String, PhoneAuthCredential>();
    private static final Map<String, String> sentByPhone = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null)
            instance = new PhoneAuthProvider();
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode, null);
    }

    // The last code "sent by SMS" to the number, or null.
    public static String getSentCode(String phoneNumber) {
        synchronized (sentByPhone) {
            return sentByPhone.get(phoneNumber);
        }
    }

    // The phone number that the credential's code was sent to, or null when the code is not the one sent.
    static String verifiedPhoneNumber(PhoneAuthCredential credential) {
        synchronized (sentByPhone) {
            PhoneAuthCredential sent = sentByVerificationId.get(credential.getVerificationId());
            if (sent == null || !sent.getSmsCode().equals(credential.getSmsCode()))
                return null;
            return sent.getPhoneNumber();
        }
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{6,15}")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseException(
                            "The format of the phone number provided is incorrect: " + phoneNumber));
                }
            });
            return;
        }

        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (sentByPhone) {
            sentByVerificationId.put(verificationId, new PhoneAuthCredential(verificationId, code, phoneNumber));
            sentByPhone.put(phoneNumber, code);
        }
        Log.i("PhoneAuthProvider", "SMS (" + FirebaseAuth.getInstance().getLanguageCode() + ") to " + phoneNumber
                + ": verification code " + code);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }
}
