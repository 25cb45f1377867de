// Stand-in for InstanceIdResult of Firebase Instance ID (com.google.firebase:firebase-iid), which cannot
// be reached here: the result of FirebaseInstanceId.getInstanceId(), of which Home reads the token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The registration token the push service knows this app instance by. */
    String getToken();
}
