// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, phone sign-in): instead of
// an SMS it prints each code it sends (System.out); signing in succeeds with the code that was sent for
// that verification id and fails with any other.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, String> sentCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** "Sends" a six-digit code to the number by printing it; returns its verification id. */
    synchronized String sendCode(String phoneNumber) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        sentCodes.put(verificationId, code);
        System.out.println("Firebase phone auth: verification code for " + phoneNumber + " is " + code);
        return verificationId;
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sentCode = sentCodes.get(credential.getVerificationId());
        if (sentCode == null || !sentCode.equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
