// Stand-in for com.google.firebase.FirebaseException (Firebase): a failure reported by a Firebase service.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
