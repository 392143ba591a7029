// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): a signed-in user, known by phone number.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
