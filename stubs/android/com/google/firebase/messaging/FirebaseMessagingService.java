/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging
 * (the version the app was written for). No push server is rebuilt: a push is delivered by
 * calling onMessageReceived on the subclass with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that receives push messages; subclasses override onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each push message. Does nothing here.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
