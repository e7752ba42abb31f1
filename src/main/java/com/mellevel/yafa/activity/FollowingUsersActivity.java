/*
 * Lists the users followed by the user whose id arrives in the userId extra. It uses the same
 * activity_users layout and recycler_followers list as the followers screen. Only the adapter type
 * Followings and the title strings differ, with the owner title shown when the id matches the
 * session's user id.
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

public class FollowingUsersActivity extends AppCompatActivity {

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
                FollowingUsersActivity.this.onBackPressed();
            }
        });
        userId = getIntent().getStringExtra("userId");
        // A null or unmatched userId falls to the else branch and shows the title meant for
        // another user's list.
        if(SessionManager.getInstance().getUserId().equals(userId)){
            titleText.setText(getString(R.string.label_owner_following_activity_title));
        }else {
            titleText.setText(getString(R.string.label_other_following_activity_title));
        }
        // Both the list type and the user id are passed to the adapter; the Followings type is
        // what separates this screen's content from the followers screen.
        UsersAdapter adapter = new UsersAdapter(UsersAdapter.UserListType.Followings, this, userId);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        @SuppressWarnings("deprecation")
        RecyclerView.ItemDecoration itemDecoration = new GridSpaceDecoration(0, 30);
        recyclerView.addItemDecoration(itemDecoration);
    }
}
