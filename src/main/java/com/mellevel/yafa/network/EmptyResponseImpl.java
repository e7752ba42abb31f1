/*
 * Adapts Volley's response listener for requests whose body is not needed: each delivered
 * response, null included, is ignored and turned into one no-argument onEmptyResponse call.
 */
package com.mellevel.yafa.network;

import com.android.volley.Response;

public class EmptyResponseImpl implements Response.Listener {
    private final OnEmptyResponseListener responseListener;

    public EmptyResponseImpl(OnEmptyResponseListener onEmptyResponseListener) {
        responseListener = onEmptyResponseListener;
    }

    @Override
    public void onResponse(Object response) {
        responseListener.onEmptyResponse();
    }

    public interface OnEmptyResponseListener {
        void onEmptyResponse();
    }
}
