// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): what a sign-in task completes with.
// The app only asks whether the task succeeded, so the stand-in carries nothing.
package com.google.firebase.auth;

/**
 * An empty class here; Firebase's AuthResult is an interface with getUser().
 */
public class AuthResult {
}
