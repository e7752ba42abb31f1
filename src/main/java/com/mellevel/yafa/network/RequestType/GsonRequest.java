/*
 * Volley request that sends either a UTF-8 JSON body serialized from a POJO, or form-encoded
 * parameters once any were added through addParam. getBodyContentType and getBody make the same
 * choice from whether params is empty, so the header always describes the body that is sent. The
 * first two constructors use the caller's method and carry no JSON object; the last two always
 * POST the given object. In each pair, one reports an empty response and the other parses the
 * response into the given type.
 */
package com.mellevel.yafa.network.RequestType;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.helper.GsonUtil;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleyBaseRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Uses GSON to serialize a POJO into a JSON-formatted request body in {@link #getBody}.
 *
 */
public class GsonRequest<T> extends VolleyBaseRequest<T> {
    private final static String contentType = String.format("application/json; charset=%s", "utf-8");
    /**
     * Starts empty in every constructor. addParam fills it, and a non-empty map switches the
     * request to form encoding, which takes priority over jsonObject.
     */
    private final Map<String, String> params;
    private final Object jsonObject;

    public GsonRequest(String url, HttpMethod method, final EmptyResponseImpl.OnEmptyResponseListener listener,
                       final ErrorListenerImpl.CustomErrorListener errorListener) {
        super(method, url, listener, new ErrorListenerImpl(errorListener));
        this.params = new HashMap<>();
        this.jsonObject = null;
    }

    public GsonRequest(String url, HttpMethod method, Type type, final Response.Listener<T> listener,
                       final ErrorListenerImpl.CustomErrorListener errorListener) {
        super(method, url, type, listener, new ErrorListenerImpl(errorListener));
        this.params = new HashMap<>();
        this.jsonObject = null;
    }

    public GsonRequest(String url, Object jsonObject, EmptyResponseImpl.OnEmptyResponseListener listener,
                       ErrorListenerImpl.CustomErrorListener errorListener) {
        super(HttpMethod.POST, url, listener, new ErrorListenerImpl(errorListener));
        this.params = new HashMap<>();
        this.jsonObject = jsonObject;

    }

    public GsonRequest(String url, Object jsonObject, Type type, final Response.Listener<T> listener,
                       final ErrorListenerImpl.CustomErrorListener errorListener) {
        super(HttpMethod.POST, url, type, listener, new ErrorListenerImpl(errorListener));
        this.params = new HashMap<>();
        this.jsonObject = jsonObject;
    }

    @Override
    public String getBodyContentType() {
        // Params are sent form-encoded (see getBody), so they take Volley's form content type.
        return params.isEmpty() ? contentType : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = null;

        if (!params.isEmpty()) {
            // Volley's default body encodes what getParams() returns, which is this map, as
            // URL-encoded form data.
            body = super.getBody();
        } else {
            try {
                // With no params and no object the body stays null, so the request goes out
                // without a body.
                if (jsonObject != null)
                    body = GsonUtil.toJsonObject(jsonObject).toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available, so this is not expected to happen; the body would
                // stay null.
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                        jsonObject, "utf-8");
            }
        }
        return body;
    }

    /**
     * Only parameters present when Volley asks for the body are sent. Putting an existing key
     * again overwrites its value.
     */
    public void addParam(@NotNull String key, @NotNull String value) {
        params.put(key, value);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

}
