package com.mellevel.yafa.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mellevel.yafa.enums.HttpStatus;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Turns Volley errors into RefinedError and hands them to the app listener.
 */
public class ErrorListenerImpl implements Response.ErrorListener {
    private final CustomErrorListener errorListener;

    public ErrorListenerImpl(CustomErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Exact class comparison, so subclasses of these errors match no branch and no callback
        // fires.
        if (error.getClass() == NoConnectionError.class) {
            errorListener.onError(new RefinedError(HttpStatus.NoConnection));
        } else if (error.getClass() == ParseError.class) {
            errorListener.onError(new RefinedError(HttpStatus.InvalidJson));
        } else if (error.getClass() == TimeoutError.class) {
            errorListener.onError(new RefinedError(HttpStatus.RequestTimeout));
        } else if (error.getClass() == AuthFailureError.class || error.getClass() == ServerError.class) {
            try {
                // The body is decoded with the charset from the response headers.
                String responseBodyString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                String errorJsonString;
                JsonObject errorObject = new JsonObject();
                try {
                    JsonObject clientErrorObject = new Gson().fromJson(responseBodyString, JsonObject.class);
                    // The server may wrap the error as a JSON string under "error", which is
                    // parsed a second time; otherwise the whole body is the error object.
                    if (clientErrorObject.has("error")) {
                        errorJsonString = clientErrorObject.get("error").getAsString();
                        errorObject = new Gson().fromJson(errorJsonString, JsonObject.class);
                    } else {
                        errorObject = new Gson().fromJson(responseBodyString, JsonObject.class);
                    }
                } catch (JsonSyntaxException e) {
                }
                RefinedError refinedError = new RefinedError(errorObject, error.networkResponse.statusCode);
                errorListener.onError(refinedError);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public interface CustomErrorListener {
        void onError(RefinedError error);
    }
}
