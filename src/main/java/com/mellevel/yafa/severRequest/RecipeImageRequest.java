/*
 * Wraps the recipe-image endpoints: uploading an image file for a recipe, paging trending images
 * and the images of one recipe, toggling a like, and loading one image's detail. Each method
 * builds a URL, wraps it in a GsonRequest or FileUploadMultipartRequest bound to the caller's
 * listeners, and queues it on the shared VolleySingleton queue under TAG_RECIPE_DETAIL. That tag
 * is also used by RecipeRequest's getRecipeDetail. Authorization varies by method:
 * getImagesOfRecipe adds no header, getRecipeImageDetail adds one only when the session holds a
 * bearer token, and the rest always add it.
 */
package com.mellevel.yafa.severRequest;

import android.net.Uri;

import com.android.volley.Response;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.Image;
import com.mellevel.yafa.jsonModel.input.ImageDetail;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RecipeImageSum;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.RequestType.FileUploadMultipartRequest;
import com.mellevel.yafa.network.RequestType.GsonRequest;
import com.mellevel.yafa.network.VolleySingleton;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

public class RecipeImageRequest {
    private final VolleySingleton volleySingleton = VolleySingleton.getInstance();

    public void uploadRecipeImage(int recipeId, File recipeImage, EmptyResponseImpl.OnEmptyResponseListener listener, ErrorListenerImpl.CustomErrorListener errorListener){
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeImageApi/UploadRecipeImage/")
                .appendQueryParameter("recipeId", Integer.toString(recipeId))
                .build().toString();
        // The null goes in the slot where createNewRecipe passes its EditRecipe, so only
        // recipeImage is handed over. The request is typed Void because nothing is parsed, and
        // success reaches the empty-response listener.
        FileUploadMultipartRequest<Void> request = new FileUploadMultipartRequest<>(url, null,
                listener, errorListener, recipeImage);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_DETAIL");
    }


    public void getTrendingRecipeImages(int pageSize, int pageNumber, Integer firstItemId,
                                        Response.Listener<PagedResult<RecipeImageSum>> listener, ErrorListenerImpl.CustomErrorListener errorListener){
        // The page size and number are appended, and firstItemId is appended even when null. The
        // builder stays unbuilt until it is turned into a string inside the GsonRequest call.
        Uri.Builder uriBuilder = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeImageApi/GetTrendingRecipeImages/")
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", firstItemId == null ? null : Integer.toString(firstItemId));
        // TypeToken keeps the generic PagedResult<RecipeImageSum> type at runtime so Gson can fill
        // the page's items.
        Type type = new TypeToken<PagedResult<RecipeImageSum>>(){}.getType();
        GsonRequest<PagedResult<RecipeImageSum>> request = new GsonRequest<>(uriBuilder.build().toString(), HttpMethod.GET,
                type, listener, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_DETAIL");
    }

    public void toggleRecipeImageLike(int imageId, EmptyResponseImpl.OnEmptyResponseListener listener, ErrorListenerImpl.CustomErrorListener customErrorListener){
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeImageApi/TriggerRecipeImageLike/")
                .appendQueryParameter("imageId", Integer.toString(imageId)).build().toString();
        // The like toggle is sent as a GET with no parsed result, so the four-argument constructor
        // reports success through the empty-response listener.
        GsonRequest<Void> request = new GsonRequest<>(url,
                HttpMethod.GET, listener, customErrorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_DETAIL");
    }

    public void getImagesOfRecipe(int recipeId, int pageSize, int pageNumber, Integer firstItemId,
                                 Response.Listener<PagedResult<Image>> listener, ErrorListenerImpl.CustomErrorListener errorListener) {
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeImageApi/GetImagesOfRecipe/")
                .appendQueryParameter("recipeId", Integer.toString(recipeId))
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", firstItemId == null ? null : Integer.toString(firstItemId))
                .build().toString();
        Type type = new TypeToken<PagedResult<Image>>(){}.getType();
        GsonRequest<PagedResult<Image>> request = new GsonRequest<>(url, HttpMethod.GET,
                type, listener, errorListener);

        // No authorization header is added here, unlike getTrendingRecipeImages, which uses the
        // same paging parameters.
        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_DETAIL");
    }

    public void getRecipeImageDetail(int imageId, Response.Listener<ImageDetail> listener, ErrorListenerImpl.CustomErrorListener errorListener) {
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeImageApi/GetRecipeImageDetail")
                .appendQueryParameter("imageId", Integer.toString(imageId)).build().toString();
        // ImageDetail.class is enough because the result type is not generic. The header that
        // follows is added only when the session holds a bearer token, so the detail can still be
        // loaded without one.
        GsonRequest<ImageDetail> request = new GsonRequest<>(url, HttpMethod.GET,
                ImageDetail.class, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        if (SessionManager.getInstance().getBearerToken() != null) request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_DETAIL");
    }
}
