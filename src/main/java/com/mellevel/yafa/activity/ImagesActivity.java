package com.mellevel.yafa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.fragment.BaseDialogFragment;
import com.mellevel.yafa.fragment.FragmentDialogCallBack;
import com.mellevel.yafa.fragment.ImagesFragment;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.view.CustomFontTextView;

/**
 * Shows the images of one recipe. The "recipeId" int extra is read by the hosted ImagesFragment.
 * The image detail dialog opened from the grid may ask for a sign-in or a username; their results
 * come back to onDismiss.
 */
public class ImagesActivity extends AppCompatActivity implements FragmentDialogCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_img_back);
        CustomFontTextView titleText = (CustomFontTextView) findViewById(R.id.txt_activity_title);

        titleText.setText(getString(R.string.label_images_activity_title));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.images_root, new ImagesFragment())
                    .commit();
        }
    }

    @Override
    public void onDismiss(String tag, int resultCode) {
        // Only RESULT_OK counts as success; the sign-in toast puts the username before the message.
        switch (tag) {
            case "SIGN_IN_FRAGMENT_TAG":
                if (resultCode == BaseDialogFragment.RESULT_OK)
                    Toast.makeText(this,
                            SessionManager.getInstance().getUsername() + " " +
                            getString(R.string.message_successful_login),
                            Toast.LENGTH_LONG).show();
                break;
            case "SET_USERNAME_FRAGMENT_TAG":
                if (resultCode == BaseDialogFragment.RESULT_OK)
                    Toast.makeText(this,
                            getString(R.string.message_successful_username_save),
                            Toast.LENGTH_LONG).show();
                break;
        }
    }
}
