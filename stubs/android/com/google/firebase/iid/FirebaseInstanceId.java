/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Cloud Messaging (the
 * version the app was written for; the one served no longer has it). The push token is made once
 * at random and kept in a SharedPreferences file of its own, so it lasts as long as the install.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Holds the push token of this install.
 */
public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_instance_id_stub";
    private static final String KEY_TOKEN = "Token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static Context context;

    private FirebaseInstanceId() {
    }

    /**
     * Called by FirebaseInstanceIdService when it is created.
     */
    static synchronized void attach(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * The single instance.
     */
    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * This install's token, made on first call and kept after; null before a
     * FirebaseInstanceIdService has been created, as no context is known then.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (context == null)
                return null;
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
            return token;
        }
    }
}
