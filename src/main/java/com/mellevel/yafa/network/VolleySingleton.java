/*
 * Holds the app's single Volley request queue, built over an OkHttpStack, and an ImageLoader that
 * shares that queue with a BitmapCache; both are created on the first getInstance call.
 * addToRequestQueue tags each request, drops its cache entry when the network is up, and queues it
 * with a retry policy. Network state comes from the ConnectivityManager stored when the instance
 * is built.
 */
package com.mellevel.yafa.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.mellevel.yafa.app.AppContext;
import com.mellevel.yafa.network.BitmapCache.BitmapCache;
import com.mellevel.yafa.network.Stack.OkHttpStack;

public class VolleySingleton {
    private static final String tag = VolleySingleton.class.getSimpleName();
    private static VolleySingleton instance;
    /**
     * The field initializer runs before the constructor body, so the queue already exists when the
     * ImageLoader is made from it.
     */
    private RequestQueue requestQueue = getRequestQueue();
    private final ImageLoader imageLoader;
    private static ConnectivityManager connectivityManager;

    private VolleySingleton() {
        connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        BitmapCache bitmapCache = new BitmapCache(AppContext.getContext());
        imageLoader = new ImageLoader(requestQueue, bitmapCache);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized VolleySingleton getInstance() {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(AppContext.getContext(), new OkHttpStack());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to the class's simple name.
        req.setTag(TextUtils.isEmpty(tag) ? VolleySingleton.tag : tag);
        // when the network is connected, drop the cached entry so fresh data is fetched
        if (req.getCacheKey() != null && isNetworkConnected()) {
            getRequestQueue().getCache().invalidate(req.getCacheKey(), true);
        }
        getRequestQueue().add(req);
        // Sets a 30-second initial timeout and at most one retry; with backoff multiplier 1.0,
        // Volley adds 30 × 1.0 to the timeout, so the retry waits up to 60 seconds.
        req.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    private static boolean isNetworkConnected() {
        if (connectivityManager != null) {
            // No active network counts as not connected; an exception from the second lookup is
            // printed and also yields false.
            if (connectivityManager.getActiveNetworkInfo() == null) {
                return false;
            }
            try {
                return connectivityManager.getActiveNetworkInfo().isConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
