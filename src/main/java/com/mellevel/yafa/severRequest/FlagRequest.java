/*
 * Sends a Flag report to the report endpoint and queues it on the shared VolleySingleton queue
 * under its own tag, always with the authorization header. No response value is parsed: success
 * reaches the OnEmptyResponseListener and failures reach the custom error listener.
 */
package com.mellevel.yafa.severRequest;

import android.net.Uri;

import com.mellevel.yafa.jsonModel.output.Flag;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.RequestType.GsonRequest;
import com.mellevel.yafa.network.VolleySingleton;

public class FlagRequest {
    private final VolleySingleton volleySingleton = VolleySingleton.getInstance();

    public void ReportObject(Flag flag, EmptyResponseImpl.OnEmptyResponseListener listener, ErrorListenerImpl.CustomErrorListener errorListener){
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/FlagApi/TriggerReport/")
                .build().toString();
        GsonRequest<Void> request = new GsonRequest<>(url, flag,
                listener, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "REPORT_OBJECT_REQ");
    }
}
