/*
 * Base for the app's Volley requests. It maps the app's HttpMethod to Volley's, stamps device
 * headers from SessionManager at construction, and uses Gson to turn the raw reply into a typed
 * result. One constructor takes a result Type and a typed listener. The other takes an
 * empty-response listener and leaves the type null, so the reply only signals completion. Callers
 * may add a bearer token with addAuthorizationHeader.
 */
package com.mellevel.yafa.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.helper.SessionManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class VolleyBaseRequest<T> extends com.android.volley.Request<T> {
    /**
     * Request headers, filled at construction and by addAuthorizationHeader; a later put with the
     * same name replaces the earlier value.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final Response.Listener<T> listener;
    /**
     * Null when the request is built with the empty-response constructor, which selects the
     * untyped branch in parseNetworkResponse.
     */
    private Type responseType;

    public VolleyBaseRequest(HttpMethod httpMethod, String url, Type responseType, Response.Listener<T> listener, ErrorListenerImpl errorListener) {
        super(toVolleyMethod(httpMethod), url, errorListener);
        addDefaultHeaders();
        this.responseType = responseType;
        this.listener = listener;
    }

    public VolleyBaseRequest(HttpMethod httpMethod, String url, EmptyResponseImpl.OnEmptyResponseListener onEmptyResponseListener, ErrorListenerImpl errorListener) {
        super(toVolleyMethod(httpMethod), url, errorListener);
        addDefaultHeaders();
        // The raw EmptyResponseImpl stands in as the typed listener; it ignores the delivered
        // value, which is null for these requests.
        this.listener = new EmptyResponseImpl(onEmptyResponseListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> resultResponse;
        // Parses when a type is given; a request with no typed result succeeds with null, whatever
        // its body.
        if (responseType != null) {
            try {
                // Decodes the body with the charset from the headers, then Gson builds an object
                // of responseType; the reply's cache headers go with the success.
                resultResponse = Response.success(new Gson().fromJson(new String(response.data, HttpHeaderParser.parseCharset(response.headers)), responseType),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Either decoding failure becomes a ParseError, which ErrorListenerImpl reports as
                // InvalidJson.
                resultResponse = Response.error(new ParseError(e));
            } catch (JsonSyntaxException je) {
                resultResponse = Response.error(new ParseError(je));
            }
        } else {
            resultResponse = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));

        }
        return resultResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        // Delivery is skipped when the typed constructor was given a null listener.
        if (listener != null) listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The constructors always add app_version, api_level and the two screen headers, so a
        // constructed request returns its own map; Volley's default headers are used only when
        // that map is empty.
        if (headers.isEmpty()) {
            return super.getHeaders();
        } else {
            return headers;
        }
    }

    private static int toVolleyMethod(HttpMethod httpMethod) {
        int volleyMethod;
        switch (httpMethod) {
            case GET:
                volleyMethod = com.android.volley.Request.Method.GET;
                break;
            case POST:
                volleyMethod = com.android.volley.Request.Method.POST;
                break;
            // Any method other than GET and POST is sent as GET.
            default:
                volleyMethod = com.android.volley.Request.Method.GET;
        }
        return volleyMethod;
    }

    /*
    prerequisite(s):
    bearer token in session manager
    */
    public void addAuthorizationHeader() {
        // Without a token no Authorization header is added, and the request goes out without one.
        String accessToken = SessionManager.getInstance().getBearerToken();
        if (accessToken != null) {
            addHeader("Authorization", "Bearer " + accessToken);
        }
    }

    private void addDefaultHeaders() {
        SessionManager sessionManager = SessionManager.getInstance();
        String uniqueKey = sessionManager.getDeviceUniqueKey();
        String appVersion = String.valueOf(sessionManager.getVersionCode());
        String android_api_level = String.valueOf(Build.VERSION.SDK_INT);
        // unique_key is sent only when the session has one; the other four headers are always set.
        if (uniqueKey != null) {
            addHeader("unique_key", uniqueKey);
        }
        addHeader("app_version", appVersion);
        addHeader("api_level", android_api_level);
        // The density and screen-size buckets are sent as their toString text.
        addHeader("screen_density", sessionManager.getDeviceDensity().toString());
        addHeader("screen_size_bucket", sessionManager.getDeviceScreenSize().toString());
    }

    private void addHeader(@NotNull String name, @NotNull String value) {
        headers.put(name, value);
    }
}
