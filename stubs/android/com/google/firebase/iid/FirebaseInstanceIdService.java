/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService of Firebase Cloud Messaging (the
 * version the app was written for; the one served no longer has it). No push server is rebuilt,
 * so nothing calls onTokenRefresh by itself: whoever delivers the first token starts the
 * subclass and calls onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service told when this install's push token is new; subclasses override onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Gives the token store this install's context, so FirebaseInstanceId.getToken() can read
     * and keep the token.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.attach(getApplicationContext());
    }

    /**
     * Called when the token from FirebaseInstanceId.getToken() is new. Does nothing here.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
