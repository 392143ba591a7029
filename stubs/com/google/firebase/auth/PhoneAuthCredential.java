// Stand-in for com.google.firebase.auth.PhoneAuthCredential (Firebase Authentication): a verification id and its SMS code.
package com.google.firebase.auth;

/**
 * Unlike Firebase's class, this one does not extend AuthCredential.
 */
public class PhoneAuthCredential {
    private final String verificationId;
    private final String smsCode;
    private final String phoneNumber;

    PhoneAuthCredential(String verificationId, String smsCode, String phoneNumber) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
        this.phoneNumber = phoneNumber;
    }

    String getVerificationId() {
        return verificationId;
    }

    public String getSmsCode() {
        return smsCode;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }
}
