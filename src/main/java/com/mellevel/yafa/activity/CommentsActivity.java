/*
 * Hosts a CommentsFragment for one entity and reports successful sign-in and username dialogs as
 * toasts. onCreate reads the entity id, the entity type and a flag for focusing the comment box
 * from the intent extras. It then adds the fragment to the comment_root container, unless the
 * screen is recreated and the fragment restored. onDismiss, from
 * FragmentDialogCallBack, receives a fragment tag and a result code.
 */
package com.mellevel.yafa.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.fragment.BaseDialogFragment;
import com.mellevel.yafa.fragment.CommentsFragment;
import com.mellevel.yafa.fragment.FragmentDialogCallBack;
import com.mellevel.yafa.helper.SessionManager;

public class CommentsActivity extends AppCompatActivity implements FragmentDialogCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_img_back);
        // All three values come from the intent extras: the id is read as an int, the type is cast
        // from the raw extra to EntityType, and the focus flag is stored under the key
        // IsPostComment.
        int rootId = getIntent().getExtras().getInt("EntityId");
        EntityType rootType = (EntityType) getIntent().getExtras().get("EntityType");
        boolean focusCommentBox = getIntent().getExtras().getBoolean("IsPostComment");

        Bundle bundle = new Bundle();
        bundle.putString("item_id", String.valueOf(rootId));
        bundle.putString("content_type", "recipe_comments");

        FragmentManager fragmentManager = getFragmentManager();

        // A recreated screen (after a rotation) gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.comment_root,
                            CommentsFragment.newInstance(rootId, rootType, focusCommentBox));

            transaction.commit();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onDismiss(String fragmentTag, int resultCode) {
        // Only RESULT_OK counts as success; any other code, or a tag not listed here, leaves
        // the screen unchanged. The sign-in toast puts the session username before the success
        // message.
        switch (fragmentTag){
            case "SIGN_IN_FRAGMENT_TAG":
                if(resultCode == BaseDialogFragment.RESULT_OK)
                    Toast.makeText(this,
                            SessionManager.getInstance().getUsername() + " " +
                            getString(R.string.message_successful_login),
                            Toast.LENGTH_LONG).show();
                break;
            case "SET_USERNAME_FRAGMENT_TAG":
                if(resultCode == BaseDialogFragment.RESULT_OK)
                    Toast.makeText(this,
                            getString(R.string.message_successful_username_save),
                            Toast.LENGTH_LONG).show();
                break;
        }
    }
}
