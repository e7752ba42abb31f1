/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging (the
 * version the app was written for). No push server is rebuilt, so topics are only logged.
 */
package com.google.firebase.messaging;

import android.util.Log;

/**
 * Topic subscriptions of this install.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    /**
     * The single instance.
     */
    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Asks for the pushes sent to a topic; there is no push server to tell, so this only logs.
     */
    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "Subscribed to topic " + topic);
    }
}
