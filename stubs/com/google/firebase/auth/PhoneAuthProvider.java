// Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase Authentication): sends a verification
// code to a phone number (here: prints it, see FirebaseAuth) and turns an entered code into a credential.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class PhoneAuthProvider {

    /** "Sends" a code to the options' phone number and reports its verification id to the callbacks. */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String verificationId = options.auth.sendCode(options.phoneNumber);
        options.callbacks.onCodeSent(verificationId, new ForceResendingToken());
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Handed to onCodeSent, as Firebase does, for asking again for the same number. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        /** Called once the code was sent; does nothing unless overridden, as in Firebase. */
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }
}
