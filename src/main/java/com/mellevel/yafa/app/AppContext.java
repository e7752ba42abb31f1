package com.mellevel.yafa.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application class named in the manifest. It keeps the application context for code that
 * has no context of its own (session, device info, the request queue).
 */
public class AppContext extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context; set once the application is created, before any activity or
     * service starts.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * The app's version code from its package info, or 0 if the package cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
