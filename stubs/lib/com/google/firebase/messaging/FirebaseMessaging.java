package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging (not served here): no push service is reachable, so a
 * topic subscription reaches no one and has no effect.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
    }
}
