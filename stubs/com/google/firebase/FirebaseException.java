// Stand-in for com.google.firebase.FirebaseException (Firebase core): the error a failed phone sign-in reports.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
