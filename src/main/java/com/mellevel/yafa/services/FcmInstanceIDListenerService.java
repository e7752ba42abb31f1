package com.mellevel.yafa.services;

import android.content.Intent;
import android.util.Log;

import com.mellevel.yafa.helper.SessionManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    private final static String[] topics = {"AdsTop", "InApp"};

    @Override
    public void onTokenRefresh() {
        SessionManager session = SessionManager.getInstance();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseIIDService", "Refreshed token: " + refreshedToken);
        // Save the token to prefs.
        session.setRegToken(refreshedToken);
        // Subscribe to the Fcm topics.
        subscribeToTopics();
        // Sync the device info (and the logged in user, if any) with the server
        startService(new Intent(this, DeviceInfoService.class));
    }

    private static void subscribeToTopics() {
        FirebaseMessaging firebaseMessage = FirebaseMessaging.getInstance();
        for (String topic : topics)
            firebaseMessage.subscribeToTopic(topic);

    }
}
