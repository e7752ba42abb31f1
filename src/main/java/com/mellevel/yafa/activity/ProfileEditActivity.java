/*
 * Lets the signed-in user change their username, email and phone. onCreate fills three rows from
 * the session manager, a tap on each row opens the matching dialog, and onDismiss reloads the
 * shown values from the session when a dialog reports RESULT_OK.
 */
package com.mellevel.yafa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.fragment.BaseDialogFragment;
import com.mellevel.yafa.fragment.FragmentDialogCallBack;
import com.mellevel.yafa.fragment.SetEmailDialogFragment;
import com.mellevel.yafa.fragment.SetPhoneNumberDialogFragment;
import com.mellevel.yafa.fragment.SetUsernameFragment;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.view.CustomFontTextView;

public class ProfileEditActivity extends AppCompatActivity implements View.OnClickListener, FragmentDialogCallBack {

    private RelativeLayout usernameEditLayout;
    private RelativeLayout emailEditLayout;
    private RelativeLayout phoneEditLayout;
    private CustomFontTextView usernameText;
    private CustomFontTextView emailText;
    private CustomFontTextView phoneText;
    private ImageButton backButton;

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // Every displayed value comes from the session; this screen makes no request of its own.
        this.sessionManager = SessionManager.getInstance();


        usernameEditLayout = (RelativeLayout) findViewById(R.id.relative_username_edit);
        emailEditLayout = (RelativeLayout) findViewById(R.id.relative_email_edit);
        phoneEditLayout = (RelativeLayout) findViewById(R.id.relative_phone_edit);
        usernameText = (CustomFontTextView) findViewById(R.id.txt_username);
        emailText = (CustomFontTextView) findViewById(R.id.txt_email);
        phoneText = (CustomFontTextView) findViewById(R.id.txt_phone);
        backButton = (ImageButton) findViewById(R.id.btn_img_back);

        phoneText.setFarsiText(sessionManager.getPhoneNumber());
        emailText.setFarsiText(sessionManager.getEmail());
        usernameText.setFarsiText(sessionManager.getUsername());


        usernameEditLayout.setOnClickListener(this);
        emailEditLayout.setOnClickListener(this);
        phoneEditLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relative_username_edit: {
                // The username dialog is shown under the same constant that onDismiss matches, so
                // its result reaches the first case there.
                new SetUsernameFragment().show(getFragmentManager(), SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG);
                break;
            }
            case R.id.relative_email_edit: {

                // The email and phone dialogs get their own tags, but onDismiss matches
                // "VERIFY_FRAGMENT_TAG" rather than these.
                new SetEmailDialogFragment().show(getFragmentManager(), "SET_EMAIL_FRAGMENT_TAG");
                break;
            }
            case R.id.relative_phone_edit: {
                new SetPhoneNumberDialogFragment().show(getFragmentManager(), "SET_PHONE_FRAGMENT_TAG");
                break;
            }
            case R.id.btn_img_back: {
                onBackPressed();
                break;
            }
        }

    }

    @Override
    public void onDismiss(String tag, int resultCode) {
        switch (tag) {
            case SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG: {
                if (resultCode == BaseDialogFragment.RESULT_OK) {
                    usernameText.setText(sessionManager.getUsername());
                    Toast.makeText(this, getString(R.string.message_successful_username_save), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case "VERIFY_FRAGMENT_TAG": {
                if (resultCode == BaseDialogFragment.RESULT_OK) {
                    // Both phone and email are reloaded, because this tag does not say which one
                    // changed.
                    phoneText.setText(sessionManager.getPhoneNumber());
                    emailText.setText(sessionManager.getEmail());

                    Toast.makeText(this, getString(R.string.message_successful_phone_or_email_update), Toast.LENGTH_LONG).show();

                }
                break;
            }
        }
        // Runs for every tag and result code, including the unhandled ones.
        Log.d("FragmentDialogCallBack", "tag:" + tag + "result code: " + resultCode);

    }
}
