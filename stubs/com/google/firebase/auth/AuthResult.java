// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the result of a successful
// sign-in. The app only checks that the sign-in task succeeded, so it carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
