/*
 * Full-screen recipe search. It focuses the query field and asks for the soft keyboard, sends
 * every text change to RecipeSearchAdapter.getResults, and opens RecipeActivity for the tapped
 * result. The adapter is created in onCreate before the watcher is attached, so the watcher, built
 * with the object, only reaches the adapter after it exists.
 */
package com.mellevel.yafa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.RecipeSearchAdapter;
import com.mellevel.yafa.view.CustomFontEditText;
import com.mellevel.yafa.view.SimpleDividerItemDecoration;

public class SearchActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecipeSearchAdapter adapter;
    private CustomFontEditText queryEditText;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_search_results);
        queryEditText = (CustomFontEditText) findViewById(R.id.edt_search_query);
        backButton = (ImageView) findViewById(R.id.btn_img_back);
        // Focus must come first, because the input method shows the keyboard for the focused view
        // passed to showSoftInput.
        queryEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request; the system may leave the keyboard hidden, for example
        // when a hardware keyboard is attached.
        imm.showSoftInput(queryEditText, InputMethodManager.SHOW_IMPLICIT);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        recyclerView.setHasFixedSize(true);
        adapter = new RecipeSearchAdapter(this);

        adapter.setOnRecipeItemClickListener(new RecipeSearchAdapter.OnRecipeItemClickListener() {
            @Override
            public void onRecipeItem(int recipeId) {
                Intent intent = new Intent(SearchActivity.this, RecipeActivity.class);
                // The id travels under the key "RecipeId", and whoever reads it must use the same
                // case-sensitive key.
                intent.putExtra("RecipeId", recipeId);
                // This activity is not finished, so going back from the recipe returns to the same
                // query and results.
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        recyclerView.setLayoutManager(layoutManager);


        queryEditText.addTextChangedListener(searchWatcher);


    }



private final TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence searchQuery, int start, int before, int count) {


        // Each edit, including deletions, queries with the whole current text; an emptied field
        // sends "".
        adapter.getResults(searchQuery.toString());


    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
};
}
