/*
 * Shows live recipe search results so the user can pick which recipe an image file belongs to,
 * then uploads that file for the chosen recipe. The file comes from the launching intent. Every
 * edit to the query field sends the whole text to RecipeSearchAdapter.getResults. Tapping a result
 * starts the upload through RecipeImageRequest. An empty success response shows a toast, returns
 * RESULT_OK and closes the screen. A failure shows the message ErrorDescriptor builds and leaves
 * the list open, so the user can retry.
 */
package com.mellevel.yafa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.RecipeSearchAdapter;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.RecipeImageRequest;
import com.mellevel.yafa.view.CustomFontEditText;
import com.mellevel.yafa.view.SimpleDividerItemDecoration;

import java.io.File;

public class RecipeSelectActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecipeSearchAdapter adapter;
    private CustomFontEditText queryEditText;
    private ImageButton backButton;
    /**
     * Assigned near the end of onCreate and read only in the upload error callback, which can only
     * run after a click, so it is set by then.
     */
    ErrorDescriptor errorDescriptor;
    /**
     * Kept for the activity's lifetime so every recipe the user taps uploads this same file.
     */
    File recipeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Callers must put a File extra under "recipeImage"; the extras bundle and the cast both
        // assume it is there.
        recipeImage=(File) bundle.get("recipeImage");

        setContentView(R.layout.activity_recipe_select);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_search_results);
        queryEditText = (CustomFontEditText) findViewById(R.id.edt_recipe_name);
        backButton= (ImageButton) findViewById(R.id.btn_img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        recyclerView.setHasFixedSize(true);
        adapter = new RecipeSearchAdapter(this);

        adapter.setOnRecipeItemClickListener(new RecipeSearchAdapter.OnRecipeItemClickListener() {
            @Override
            public void onRecipeItem(int recipeId) {


                RecipeImageRequest recipeImageRequest = new RecipeImageRequest();

                // The upload runs asynchronously; neither callback fires inside this call, and the
                // click handler returns at once.
                recipeImageRequest.uploadRecipeImage(recipeId, recipeImage, new EmptyResponseImpl.OnEmptyResponseListener() {
                    @Override
                    public void onEmptyResponse() {

                        Toast.makeText(RecipeSelectActivity.this, getString(R.string.message_successful_recipe_image_post), Toast.LENGTH_LONG).show();
                        // Reports success to the starting activity if it asked for a result, then
                        // closes the screen.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, new ErrorListenerImpl.CustomErrorListener() {
                    @Override
                    public void onError(RefinedError errorDetail) {
                        // No finish here, so the user stays on the list and can tap the same or
                        // another recipe to try again.
                        Toast.makeText(RecipeSelectActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();

                    }
                });

            }
        });




        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        recyclerView.setLayoutManager(layoutManager);
        errorDescriptor=new ErrorDescriptor(this);

        queryEditText.addTextChangedListener(searchWatcher);


    }



private final TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence searchQuery, int start, int before, int count) {


        // Sends the full current text, not the change, on every edit. Typing "egg" asks for "e",
        // "eg", then "egg", and clearing the field sends an empty string. Nothing here delays or
        // merges requests.
        adapter.getResults(searchQuery.toString());


    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
};
}
