/*
 * Builds the Volley requests for the comment endpoints and queues them on the shared
 * VolleySingleton queue, and results come back only through the caller's listener and error
 * listener. getComments pages through the comments of one entity with a GET, and Gson reads the
 * reply into a PagedResult of Comment. It sends the bearer header only when the session holds a
 * token. postComment hands a CreateComment to GsonRequest, expects the created Comment back and
 * always adds the header. Both methods queue under the same tag, so any queue operation by that
 * tag reaches both.
 */
package com.mellevel.yafa.severRequest;

import android.net.Uri;

import com.android.volley.Response;
import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.Comment;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.output.CreateComment;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.RequestType.GsonRequest;
import com.mellevel.yafa.network.VolleySingleton;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class CommentRequest {
    private final VolleySingleton volleySingleton = VolleySingleton.getInstance();

    public void getComments(int pageSize, int pageNumber, Integer firstItemId, int entityId, EntityType entityType,
                            Response.Listener<PagedResult<Comment>> listener, ErrorListenerImpl.CustomErrorListener errorListener) {
        // The whole base URL goes in as an encoded path, so it is left unescaped, while each query
        // value is encoded as it is appended. firstItemId is appended even when it is null.
        // entityType is sent by its constant name, so a null entityType throws
        // NullPointerException here.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/CommentApi/getComments/")
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("entityId", Integer.toString(entityId))
                .appendQueryParameter("entityType", entityType.name())
                .appendQueryParameter("firstItemId", firstItemId == null ? null : Integer.toString(firstItemId))
                .build().toString();
        // An anonymous TypeToken subclass keeps the generic PagedResult<Comment> type at runtime,
        // which a plain class literal cannot do because of erasure.
        Type type = new TypeToken<PagedResult<Comment>>(){}.getType();
        GsonRequest<PagedResult<Comment>> request = new GsonRequest<>(url, HttpMethod.GET,
                type, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        if(SessionManager.getInstance().getBearerToken() != null) request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_COMMENTS_LIST");
    }

    public void postComment(CreateComment comment, Response.Listener<Comment> listener, ErrorListenerImpl.CustomErrorListener errorListener){
        String url = "https://app.recipes.example/RecipeWebApplication/api/CommentApi/createComment/";
        // Comment.class types the value handed to listener, since the reply is not generic. Unlike
        // getComments, the authorization header below is added without checking for a token.
        GsonRequest<Comment> request = new GsonRequest<>(url, comment,
                Comment.class, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_COMMENTS_LIST");
    }

}
