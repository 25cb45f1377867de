// Stand-in for FirebaseMessaging of Firebase Cloud Messaging (com.google.firebase:firebase-messaging),
// Google's push service, which cannot be reached here. It keeps this process's topic subscriptions in
// memory; each call answers with a completed play-services Task, as the real one does once the push
// service has confirmed.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Subscribes this app instance to the topic; subscribing twice is the same as once. */
    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
            Log.d("FirebaseMessaging", "subscribed to " + topic + ", topics now " + topics);
        }
        return Tasks.forResult(null);
    }

    /** Removes the subscription; a topic that was not subscribed is left as it is. */
    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
            Log.d("FirebaseMessaging", "unsubscribed from " + topic + ", topics now " + topics);
        }
        return Tasks.forResult(null);
    }
}
