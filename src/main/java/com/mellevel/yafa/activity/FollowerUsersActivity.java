/*
 * Lists the followers of the user whose id arrives in the userId extra. The title wording depends
 * on whether that id equals the session's user id from SessionManager. A UsersAdapter of type
 * Followers fills a vertical RecyclerView with spacing between rows, and the back button calls
 * onBackPressed.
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
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.GridSpaceDecoration;

public class FollowerUsersActivity extends AppCompatActivity{

    private RecyclerView recyclerView;
    private ImageButton backButton;
    private CustomFontTextView titleText;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        titleText = (CustomFontTextView) findViewById(R.id.txt_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_followers);
        backButton = (ImageButton) findViewById(R.id.btn_img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowerUsersActivity.this.onBackPressed();
            }
        });
        userId = getIntent().getStringExtra("userId");
        // A plain string comparison; a missing extra gives null, which never equals the session
        // id, so the title meant for another user's list is shown.
        if(SessionManager.getInstance().getUserId().equals(userId)){
            titleText.setText(getString(R.string.label_owner_followers_activity_title));
        }else {
            titleText.setText(getString(R.string.label_other_followers_activity_title));
        }
        UsersAdapter adapter = new UsersAdapter(UsersAdapter.UserListType.Followers, this, userId);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        @SuppressWarnings("deprecation")
        RecyclerView.ItemDecoration itemDecoration = new GridSpaceDecoration(0, 30);
        recyclerView.addItemDecoration(itemDecoration);
    }
}
