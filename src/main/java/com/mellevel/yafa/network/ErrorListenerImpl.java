/*
 * Converts Volley failures into RefinedError values and hands each one to a CustomErrorListener.
 * Lost connections, unparsable responses and timeouts become a RefinedError that carries only a
 * status. Auth failures and server errors carry the server's reply, decoded and parsed as JSON,
 * together with its status code. A VolleyError of any other class produces no callback.
 */
package com.mellevel.yafa.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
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

public class ErrorListenerImpl implements Response.ErrorListener {
    private final CustomErrorListener errorListener;

    public ErrorListenerImpl(CustomErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A connection lost without a reply (NoConnectionError or any other NetworkError) reads
        // as no connection.
        if (error instanceof NetworkError) {
            errorListener.onError(new RefinedError(HttpStatus.NoConnection));
        } else if (error instanceof ParseError) {
            errorListener.onError(new RefinedError(HttpStatus.InvalidJson));
        } else if (error instanceof TimeoutError) {
            errorListener.onError(new RefinedError(HttpStatus.RequestTimeout));
        } else if (error instanceof AuthFailureError || error instanceof ServerError) {
            try {
                // Decodes the raw body with the charset named in the response headers; an
                // unsupported charset prints the stack trace and no callback is made.
                String responseBodyString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                String errorJsonString;
                // Starts empty, so a body that fails to parse still yields a RefinedError holding
                // an empty object.
                JsonObject errorObject = new JsonObject();
                try {
                    JsonObject clientErrorObject = new Gson().fromJson(responseBodyString, JsonObject.class);
                    // The server may wrap the error as a JSON string under "error", which is
                    // parsed a second time; otherwise the whole body is the error object. An empty
                    // body keeps the empty error object.
                    if (clientErrorObject != null && clientErrorObject.has("error") && clientErrorObject.get("error").isJsonPrimitive()) {
                        // For example, if the body's error key holds the string {"code":5}, that
                        // string is read out and parsed into the object passed on.
                        errorJsonString = clientErrorObject.get("error").getAsString();
                        errorObject = new Gson().fromJson(errorJsonString, JsonObject.class);
                    } else if (clientErrorObject != null) {
                        errorObject = new Gson().fromJson(responseBodyString, JsonObject.class);
                    }
                } catch (JsonSyntaxException e) {
                }
                // Pairs the parsed object with the HTTP status code from the network response.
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
