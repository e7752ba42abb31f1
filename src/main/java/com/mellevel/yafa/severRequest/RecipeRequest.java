/*
 * Wraps the recipe endpoints: loading one recipe, paging recipe summaries overall or for one tag,
 * toggling a like, creating a recipe with an image file, loading and saving the editable form of a
 * recipe, and searching. Each method builds its URL, wraps it in a GsonRequest or
 * FileUploadMultipartRequest bound to the caller's listeners, and queues it on the shared
 * VolleySingleton queue. Reads are typed by a class literal or, for generic pages and lists, a
 * TypeToken. Writes and the like toggle parse nothing and report through the empty-response
 * listener. Requests are grouped under TAG_RECIPE_DETAIL, TAG_RECIPE_SUM_LIST and
 * TAG_RECIPES_FILTER. Every method except getRecipesOfTag adds the authorization header.
 */
package com.mellevel.yafa.severRequest;

import android.net.Uri;

import com.android.volley.Response;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.enums.SortType;
import com.mellevel.yafa.jsonModel.input.GenericModel;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.Recipe;
import com.mellevel.yafa.jsonModel.input.RecipeSum;
import com.mellevel.yafa.jsonModel.output.EditRecipe;
import com.mellevel.yafa.jsonModel.output.RecipeReadEdit;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.RequestType.FileUploadMultipartRequest;
import com.mellevel.yafa.network.RequestType.GsonRequest;
import com.mellevel.yafa.network.VolleySingleton;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class RecipeRequest {

    /**
     * A single queue instance, fetched when this object is created and used by every method.
     */
    private final VolleySingleton volleySingleton = VolleySingleton.getInstance();

    public void getRecipeDetail(int recipeId, Response.Listener<Recipe> listener, ErrorListenerImpl.CustomErrorListener errorListener) {
        // The recipe id goes in the query as id, not as recipeId the way the edit and update calls
        // send it.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeApi/getRecipe/")
                .appendQueryParameter("id", Integer.toString(recipeId)).build().toString();
        GsonRequest<Recipe> request = new GsonRequest<>(url, HttpMethod.GET,
                Recipe.class, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_DETAIL");
    }


    public void getRecipesSums(int pageSize, int pageNumber, Integer firstItemId, Response.Listener<PagedResult<RecipeSum>> listener,
                              ErrorListenerImpl.CustomErrorListener errorListener){
        // firstItemId is appended even when it is null. The builder stays unbuilt until the
        // GsonRequest constructor call.
        Uri.Builder uriBuilder = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeApi/getRecipes/")
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", firstItemId == null ? null : Integer.toString(firstItemId));
        Type type = new TypeToken<PagedResult<RecipeSum>>(){}.getType();
        GsonRequest<PagedResult<RecipeSum>> request = new GsonRequest<>(uriBuilder.build().toString(), HttpMethod.GET,
                type, listener, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_SUM_LIST");
    }


    public void getRecipesOfTag(int tagId, SortType sortType, int pageSize, int pageNumber, Integer firstItemId,
                                Response.Listener<PagedResult<RecipeSum>> listener,
                                ErrorListenerImpl.CustomErrorListener errorListener) {
        // sortType goes through String.valueOf, so a null sortType is sent as the text "null"
        // instead of throwing. Paging follows the same pageSize, pageNumber and firstItemId scheme
        // as getRecipesSums.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeApi/getRecipesOfTag/")
                .appendQueryParameter("tagId", Integer.toString(tagId))
                .appendQueryParameter("sortType", String.valueOf(sortType))
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", firstItemId == null ? null : Integer.toString(firstItemId))
                .build().toString();
        Type type = new TypeToken<PagedResult<RecipeSum>>(){}.getType();
        // No authorization header is added here. The request shares TAG_RECIPE_SUM_LIST with
        // getRecipesSums.
        GsonRequest<PagedResult<RecipeSum>> request = new GsonRequest<>(url, HttpMethod.GET,
                type, listener, errorListener);

        volleySingleton.addToRequestQueue(request, "TAG_RECIPE_SUM_LIST");
    }

    public void toggleRecipeLike(int recipeId, EmptyResponseImpl.OnEmptyResponseListener listener,
                                 ErrorListenerImpl.CustomErrorListener customErrorListener){
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeApi/TriggerRecipeLike/")
                .appendQueryParameter("recipeId", Integer.toString(recipeId)).build().toString();
        // The like toggle is sent as a GET with no parsed result, and success arrives through the
        // empty-response listener.
        GsonRequest<Void> request = new GsonRequest<>(url,
                HttpMethod.GET, listener, customErrorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPES_FILTER");
    }

    public void createNewRecipe(EditRecipe editRecipe, File selectedImageFile, EmptyResponseImpl.OnEmptyResponseListener listener, ErrorListenerImpl.CustomErrorListener errorListener){
        String url = "https://app.recipes.example/RecipeWebApplication/api/RecipeApi/createNewRecipe/";

        // Here the EditRecipe fills the object slot that uploadRecipeImage leaves null, so the
        // recipe data and selectedImageFile go to the same FileUploadMultipartRequest.
        FileUploadMultipartRequest<EditRecipe> request = new FileUploadMultipartRequest<>(url, editRecipe, listener, errorListener, selectedImageFile);

        // Access the RequestQueue through your singleton class.
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPES_FILTER");
    }

    public void getRecipeEdit(int recipeId, Response.Listener<RecipeReadEdit> listener, ErrorListenerImpl.CustomErrorListener customErrorListener){
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeApi/GetEditRecipe/")
                .appendQueryParameter("recipeId", Integer.toString(recipeId))
                .build().toString();
        // The editable form arrives as RecipeReadEdit, a different type from the EditRecipe that
        // updateRecipe sends back.
        GsonRequest<RecipeReadEdit> request = new GsonRequest<>(url, HttpMethod.GET,
                RecipeReadEdit.class, listener, customErrorListener);

        // Access the RequestQueue through your singleton class.
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPES_FILTER");

    }

    public void updateRecipe(int recipeId, EditRecipe editRecipe, EmptyResponseImpl.OnEmptyResponseListener listener, ErrorListenerImpl.CustomErrorListener errorListener){
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeApi/UpdateRecipe/")
                .appendQueryParameter("recipeId", Integer.toString(recipeId))
                .build().toString();
        // The EditRecipe goes to the constructor form that takes an object and no response type.
        // The recipe id travels in the query, and nothing is parsed from the reply.
        GsonRequest<Void> request = new GsonRequest<>(url, editRecipe, listener, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPES_FILTER");

    }

    public void search(String searchQuery, Response.Listener<List<GenericModel>> onResponse, ErrorListenerImpl.CustomErrorListener errorListener){
        // appendQueryParameter encodes searchQuery, so spaces and reserved characters in the
        // user's text are escaped.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/RecipeWebApplication/api/RecipeApi/Search/")
                .appendQueryParameter("searchQuery", searchQuery).build().toString();
        // The search answer is a list of GenericModel, typed through a TypeToken because of
        // erasure.
        Type type = new TypeToken<List<GenericModel>>(){}.getType();

        GsonRequest<List<GenericModel>> request = new GsonRequest<>(url, HttpMethod.GET,
                type, onResponse, errorListener);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "TAG_RECIPES_FILTER");

    }
}
