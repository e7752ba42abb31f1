/*
 * Shows a list of the users who liked a recipe, with a back button and a fixed title. The recipe
 * id comes from the "recipeId" intent extra, which is 0 when absent, and is passed to
 * UsersAdapter, which fills a vertical RecyclerView.
 */
package com.mellevel.yafa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.UsersAdapter;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.GridSpaceDecoration;

/**
 * Displays a list of users who have liked a given recipe
 */
public class LikedUsersActivity extends AppCompatActivity {
    private int recipeId;
    private RecyclerView recyclerView;
    private ImageButton backButton;
    private CustomFontTextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is a shared users-list layout, so the title is set here to suit this screen.
        setContentView(R.layout.activity_users);

        titleText = (CustomFontTextView) findViewById(R.id.txt_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_followers);
        backButton = (ImageButton) findViewById(R.id.btn_img_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button behaves like the system back key.
                onBackPressed();
            }
        });

        titleText.setText(getString(R.string.label_recipe_lovers_activity_title));

        // A missing extra yields 0, and that value goes to the adapter unchanged.
        recipeId = this.getIntent().getIntExtra("recipeId", 0);

        UsersAdapter usersAdapter = new UsersAdapter(this, recipeId);
        // Fixed size tells the RecyclerView that item changes do not resize it, so it can skip
        // relayout of the list bounds.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(usersAdapter);
        recyclerView.addItemDecoration(new GridSpaceDecoration(0, 30));

    }
}
