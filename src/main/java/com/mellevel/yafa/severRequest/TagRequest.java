/*
 * Wraps the tag endpoints: the user's tag choices and favorite tags, the special tags, saving
 * pinned tags, suggesting similar tag names and searching tags. Each method builds a GsonRequest
 * for its URL with the caller's listeners and queues it on the shared VolleySingleton queue under
 * TAG_GET_TAGS. The three parameterless reads use fixed URLs with no query, while the two search
 * methods put searchQuery into the query string. getTagChoices, getFavoriteTags, setPinnedTags and
 * searchTags add the authorization header, and getSpecialTags and getMostSimilarTags send none.
 */
package com.mellevel.yafa.severRequest;

import android.net.Uri;

import com.android.volley.Response;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.jsonModel.input.FavoriteTag;
import com.mellevel.yafa.jsonModel.input.SpecialTag;
import com.mellevel.yafa.jsonModel.input.Tag;
import com.mellevel.yafa.jsonModel.output.UserPinnedTags;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.RequestType.GsonRequest;
import com.mellevel.yafa.network.VolleySingleton;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class TagRequest {
    private final VolleySingleton volleySingleton = VolleySingleton.getInstance();

    public void getTagChoices(Response.Listener<List<Tag>> onResponse,
                            ErrorListenerImpl.CustomErrorListener errorListener){
        // List<Tag> needs a TypeToken because a class literal cannot carry the element type.
        Type type = new TypeToken<List<Tag>>(){}.getType();
        GsonRequest<List<Tag>> request = new GsonRequest<>("https://app.recipes.example/RecipeWebApplication/api/TagApi/GetUserTagChoices/",
                HttpMethod.GET, type, onResponse, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_GET_TAGS");
    }


    public void getFavoriteTags(Response.Listener<List<FavoriteTag>> onResponse,
                                ErrorListenerImpl.CustomErrorListener errorListener){
        Type type = new TypeToken<List<FavoriteTag>>(){}.getType();
        GsonRequest<List<FavoriteTag>> request = new GsonRequest<>("https://app.recipes.example/RecipeWebApplication/api/TagApi/GetUserFavoriteTags/",
                HttpMethod.GET, type, onResponse, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_GET_TAGS");
    }

    public void getSpecialTags(Response.Listener<List<SpecialTag>> onResponse,
                                ErrorListenerImpl.CustomErrorListener errorListener){
        Type type = new TypeToken<List<SpecialTag>>(){}.getType();
        // No authorization header is added for the special tags, unlike the two user-specific
        // lists above.
        GsonRequest<List<SpecialTag>> request = new GsonRequest<>("https://app.recipes.example/RecipeWebApplication/api/TagApi/GetSpecialTags/",
                HttpMethod.GET, type, onResponse, errorListener);
        volleySingleton.addToRequestQueue(request, "TAG_GET_TAGS");
    }

    public void setPinnedTags(UserPinnedTags userPinnedTags, EmptyResponseImpl.OnEmptyResponseListener listener, ErrorListenerImpl.CustomErrorListener errorListener){
        String url = "https://app.recipes.example/RecipeWebApplication/api/TagApi/SaveUserPinnedTags/";

        // userPinnedTags goes to the constructor form that takes an object and no response type.
        // Nothing is parsed, and success reaches the empty-response listener.
        GsonRequest<Void> request = new GsonRequest<>(url, userPinnedTags, listener,errorListener);

        // Access the RequestQueue through your singleton class.
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_GET_TAGS");
    }

    public void getMostSimilarTags(String searchQuery, Response.Listener<List<String>> onResponse, ErrorListenerImpl.CustomErrorListener errorListener) {
        // The answer is a list of plain strings rather than Tag objects, and this request carries
        // no authorization header.
        Type type = new TypeToken<List<String>>(){}.getType();
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/TagApi/GetMostSimilarTags/")
                .appendQueryParameter("searchQuery", searchQuery).build().toString();
        GsonRequest<List<String>> request = new GsonRequest<>(url,
                HttpMethod.GET, type, onResponse, errorListener);
        volleySingleton.addToRequestQueue(request, "TAG_GET_TAGS");
    }

    public void searchTags(String searchQuery, Response.Listener<List<Tag>> onResponse, ErrorListenerImpl.CustomErrorListener errorListener) {
        // appendQueryParameter encodes searchQuery. Unlike getMostSimilarTags, the result is
        // parsed into Tag objects and the header is added.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/TagApi/SearchTags/")
                .appendQueryParameter("searchQuery", searchQuery).build().toString();
        Type type = new TypeToken<List<Tag>>(){}.getType();
        GsonRequest<List<Tag>> request = new GsonRequest<>(url, HttpMethod.GET, type, onResponse, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_GET_TAGS");
    }
}
