/*
 * Shows the signed-in user's own profile: onCreate wires the views, a popup account menu and a
 * two-page pager of the user's images and recipes, then loadOwnerInfo fetches follower counts and
 * reveals the content. If that fetch fails it shows an error panel instead, and its retry button
 * hides everything and fetches again. The session manager supplies the user id, name, picture URL,
 * email and phone. The field verificationType, set during a successful load, decides which dialog
 * the email-or-phone row opens. A single onClick handles every button, including the popup's edit
 * and logout items; logout ends the server session, then the Google session when that was the
 * sign-in method, before clearing the local session and finishing with a result code.
 */
package com.mellevel.yafa.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.CustomPagerAdapter;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.InternalErrorType;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.enums.SignInMethod;
import com.mellevel.yafa.enums.VerificationType;
import com.mellevel.yafa.fragment.BaseDialogFragment;
import com.mellevel.yafa.fragment.FragmentDialogCallBack;
import com.mellevel.yafa.fragment.ImageUploadFragmentDialog;
import com.mellevel.yafa.fragment.SetEmailDialogFragment;
import com.mellevel.yafa.fragment.SetPhoneNumberDialogFragment;
import com.mellevel.yafa.fragment.UserImagesFragment;
import com.mellevel.yafa.fragment.UserRecipesFragment;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.OwnerInfo;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.view.CompatCircleImageView;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;
import com.mellevel.yafa.view.CustomView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Serves as the click listener for its own views and popup items, and receives dialog results
 * through onDismiss.
 */
public class OwnerProfileActivity extends AppCompatActivity implements View.OnClickListener, FragmentDialogCallBack {

    CompatCircleImageView profilePicture;
    CustomFontTextView followersText;
    CustomFontTextView followingsText;
    CustomFontTextView emailOrPhoneText;
    CustomFontTextView usernameText;
    TabLayout userTabs;
    ViewPager viewPager;
    ErrorDescriptor errorDescriptor;
    SessionManager sessionManager;
    ImageLoader imageLoader;
    /**
     * Null until loadOwnerInfo succeeds; it is set to Email or PhoneNumber only when that detail
     * is missing and is left unchanged when both are present, so a tap on the email-or-phone row
     * can do nothing.
     */
    VerificationType verificationType = null;
    LinearLayout errorLayout;
    LinearLayout emailOrPhoneLayout;
    LinearLayout followLayout;
    FrameLayout loadingFrame;
    CustomView dividerView;
    private CoordinatorLayout rootLayout;
    private CustomImageView overflowButton;
    private UserRequest userRequest;
    /**
     * Account menu built once in onCreate and reused each time the overflow button is tapped.
     */
    private PopupWindow accountPopup;
    private LinearLayout followersLayout;
    private LinearLayout followingsLayout;
    private CustomFontTextView errorText;
    private CustomFontButton retryButton;
    FrameLayout userImageFrame;
    View imageLoadingView;
    private ImageView backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_profile);
        // These helpers are created before any view work because loadOwnerInfo and every click
        // handler rely on them.
        this.sessionManager = SessionManager.getInstance();
        this.userRequest = new UserRequest();
        this.errorDescriptor = new ErrorDescriptor(OwnerProfileActivity.this);
        this.imageLoader = VolleySingleton.getInstance().getImageLoader();
        userImageFrame = (FrameLayout) findViewById(R.id.frame_user_image);
        imageLoadingView = findViewById(R.id.view_image_loading);
        errorText = (CustomFontTextView) findViewById(R.id.txt_error);
        followLayout = (LinearLayout) findViewById(R.id.linear_follow);
        retryButton = (CustomFontButton) findViewById(R.id.btn_retry);
        dividerView = (CustomView) findViewById(R.id.divider_line_2);
        loadingFrame = (FrameLayout) findViewById(R.id.frame_loading);
        errorLayout = (LinearLayout) findViewById(R.id.linear_error);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        userTabs = (TabLayout) findViewById(R.id.tabs_user);
        followersText = (CustomFontTextView) findViewById(R.id.txt_followers);
        followingsText = (CustomFontTextView) findViewById(R.id.txt_followings);
        followersLayout = (LinearLayout) findViewById(R.id.linear_followers);
        followingsLayout = (LinearLayout) findViewById(R.id.linear_followings);
        profilePicture = (CompatCircleImageView) findViewById(R.id.img_profile_picture);
        usernameText = (CustomFontTextView) findViewById(R.id.txt_username);
        emailOrPhoneText = (CustomFontTextView) findViewById(R.id.txt_email_or_phone_number);
        emailOrPhoneLayout = (LinearLayout) findViewById(R.id.linear_email_or_phone_number);
        rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator_root);
        overflowButton = (CustomImageView) findViewById(R.id.btn_img_overflow);
        backButton = (ImageView) findViewById(R.id.btn_img_back);


        // Kept hidden until a successful load finds the email or phone missing, so the row is
        // never tappable before verificationType has been set.
        emailOrPhoneLayout.setVisibility(View.GONE);


        LayoutInflater inflater = getLayoutInflater();
        // Inflated against rootLayout with attachToRoot false, so its layout params resolve
        // without adding it to the screen; the PopupWindow below holds the view instead.
        View view = inflater.inflate(R.layout.pop_up_account, rootLayout, false);
        CustomFontTextView editButton = (CustomFontTextView) view.findViewById(R.id.txt_edit_recipe);
        CustomFontTextView logoutButton = (CustomFontTextView) view.findViewById(R.id.txt_logout);

        // Both menu items route to this activity's onClick, which matches them by the ids
        // txt_edit_recipe and txt_logout.
        editButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // Wrap-content width and height size the window to its two menu items.
        accountPopup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        accountPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shape_pop_up));
        // Outside-touchable plus focusable lets a tap outside the menu, or the back key, dismiss
        // it; the background drawable is what lets outside touches dismiss the window on older
        // platform versions.
        accountPopup.setOutsideTouchable(true);
        accountPopup.setFocusable(true);
        // PopupWindow elevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            accountPopup.setElevation(getResources().getDimension(R.dimen.shadow_size));
        }


        overflowButton.setOnClickListener(this);
        emailOrPhoneLayout.setOnClickListener(this);
        followersLayout.setOnClickListener(this);
        followingsLayout.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        profilePicture.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Page 0 is the images list and page 1 the recipes list, both for the signed-in user's id;
        // the tab indices used below follow this order.
        CustomPagerAdapter adapter = new CustomPagerAdapter(getFragmentManager());
        adapter.addFragment(UserImagesFragment.newInstance(sessionManager.getUserId()));
        adapter.addFragment(UserRecipesFragment.newInstance(sessionManager.getUserId()));

        viewPager.setAdapter(adapter);
        // setupWithViewPager builds one tab per adapter page, so the getTabAt(0) and getTabAt(1)
        // calls below depend on the two pages added just above.
        userTabs.setupWithViewPager(viewPager);

        // Restyles tab titles when the selection changes. Each handler assumes the tab's custom
        // view is a LinearLayout from createTabView whose first child is the title text view, so
        // custom views must be set before any selection change fires these callbacks.
        userTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("onTabSelected", "Tab");

                LinearLayout tabLayout = (LinearLayout) tab.getCustomView();
                CustomFontTextView tabTextView = (CustomFontTextView) tabLayout.getChildAt(0);
                tabTextView.setFont(Font.IRANSansMobile_Bold);
                tabTextView.setTextColor(ContextCompat.getColor(OwnerProfileActivity.this, R.color.ColorPrimary));
                tabTextView.setTextOpacity(Opacity.NoOpacity);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LinearLayout tabLayout = (LinearLayout) tab.getCustomView();
                CustomFontTextView tabTextView = (CustomFontTextView) tabLayout.getChildAt(0);
                tabTextView.setFont(Font.IRANSansMobile);
                tabTextView.setTextColor(ContextCompat.getColor(OwnerProfileActivity.this, R.color.black));
                tabTextView.setTextOpacity(Opacity.DarkSecondary);

                Log.d("onTabUnselected", "Tab");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("onTabReselected", "Tab");
            }
        });


        // Custom views are set on both tabs before select(), so the listener finds them. Selecting
        // tab 1 calls onTabUnselected on tab 0, which turns the initially bold images title back
        // to normal, and onTabSelected on tab 1, which makes the recipes title bold and moves the
        // pager to recipes.
        userTabs.getTabAt(0).setCustomView(createTabView(getString(R.string.label_tab_title_images)));
        userTabs.getTabAt(1).setCustomView(createTabView(getString(R.string.label_tab_title_recipes))).select();
        // The username is shown straight from the session, without waiting for the network load.
        usernameText.setText(sessionManager.getUsername());
        loadOwnerInfo();


    }

    /**
     * Requests the owner's info. On success it shows the profile picture, reveals the content
     * views and the email-or-phone prompt, and fills in the follow counts; on failure it shows the
     * error panel. It is called from onCreate and again from the retry button.
     */
    private void loadOwnerInfo() {
        userRequest.getOwnerUserInfo(new Response.Listener<OwnerInfo>() {
            @Override
            public void onResponse(OwnerInfo response) {
                // The picture URL comes from the session, not from the response; a null URL shows
                // the default gray avatar instead of starting a load.
                String url = sessionManager.getProfilePictureUrl();
                if (url != null) {
                    // The session value is a relative path, appended to a fixed server base and
                    // loaded through Volley's shared ImageLoader.
                    imageLoader.get("http://app.example/WebApplication" + url,
                            new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                                    // Volley's ImageLoader first calls back immediately with a
                                    // null bitmap when the image is not cached; returning here
                                    // keeps the loading view up until the real bitmap arrives in a
                                    // later call.
                                    if (isImmediate && (imageContainer.getBitmap() == null)) {
                                        return;
                                    }
                                    imageLoadingView.setVisibility(View.GONE);
                                    profilePicture.setVisibility(View.VISIBLE);

                                    profilePicture.setImageBitmap(imageContainer.getBitmap());
                                }

                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A failed image load puts a warning drawable in place of the
                                    // picture and leaves the rest of the profile visible.
                                    imageLoadingView.setVisibility(View.GONE);
                                    profilePicture.setVisibility(View.VISIBLE);
                                    profilePicture.setImageResource(R.drawable.round_warning_sign);
                                }
                            });
                } else {
                    imageLoadingView.setVisibility(View.GONE);
                    profilePicture.setVisibility(View.VISIBLE);
                    profilePicture.setImageResource(R.drawable.gray_profile_user);
                }

                // Success hides both the error panel and the loading frame, which matters after a
                // retry, when both may have been shown.
                errorLayout.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);

                usernameText.setVisibility(View.VISIBLE);
                userImageFrame.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                followLayout.setVisibility(View.VISIBLE);
                userTabs.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);


                // Email is checked first, so a user missing both is prompted for email only. For
                // example, email null gives Email whatever the phone is; email set and phone null
                // gives PhoneNumber; both set hides the row.
                if (sessionManager.getEmail() == null) {
                    emailOrPhoneLayout.setVisibility(View.VISIBLE);
                    emailOrPhoneText.setFarsiText(getString(R.string.label_email));
                    verificationType = VerificationType.Email;
                } else if (sessionManager.getPhoneNumber() == null) {
                    emailOrPhoneLayout.setVisibility(View.VISIBLE);
                    emailOrPhoneText.setFarsiText(getString(R.string.label_phone_number));
                    verificationType = VerificationType.PhoneNumber;
                } else {
                    emailOrPhoneLayout.setVisibility(View.GONE);
                }


                // Only the following and follower counts are taken from the response; each number
                // is turned into text with String.valueOf, so 12 becomes "12".
                followingsText.setFarsiText(String.valueOf(response.getNumOfFollowings()));
                followersText.setFarsiText(String.valueOf(response.getNumOfFollowers()));


            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError errorDetail) {
                // On failure only the error text, error panel and loading frame change; the
                // content views are left as they were, and the retry button is the way to request
                // again.
                errorText.setText(errorDescriptor.getNetError(errorDetail));
                errorLayout.setVisibility(View.VISIBLE);
                loadingFrame.setVisibility(View.GONE);


            }
        });

    }


    /**
     * Builds a tab's custom view from home_tab_view. It styles the view as selected when the title
     * equals the images label and as unselected otherwise, using the same font, color and opacity
     * pairs the tab listener applies, so later selection changes look the same.
     */
    private View createTabView(String title) {
        // Inflated without a parent, so layout params are set explicitly to full width and wrapped
        // height.
        LinearLayout tabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.home_tab_view, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tabView.setLayoutParams(layoutParams);
        CustomFontTextView txt_title = (CustomFontTextView) tabView.findViewById(R.id.txt_tab_title);
        txt_title.setText(title);
        // The match is by text, so the images tab starts styled as selected until onCreate selects
        // tab 1 and both styles flip.
        if (title.equals(getString(R.string.label_tab_title_images))) {
            txt_title.setFont(Font.IRANSansMobile_Bold);
            txt_title.setTextColor(ContextCompat.getColor(this, R.color.ColorPrimary));
            txt_title.setTextOpacity(Opacity.NoOpacity);
        } else {
            txt_title.setFont(Font.IRANSansMobile);
            txt_title.setTextColor(ContextCompat.getColor(this, R.color.black));
            txt_title.setTextOpacity(Opacity.DarkSecondary);


        }

        return tabView;
    }

    /**
     * Dispatches on view id for every clickable view, including the two popup menu items.
     */
    @Override
    public void onClick(View view) {
        // Only the followings and followers cases assign it.
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_img_back: {
                onBackPressed();
                break;
            }
            case R.id.img_profile_picture: {
                // Picking an image uploads it. On success the returned URL is stored in the
                // session, so later loads of this screen fetch the new picture, and the picture is
                // shown now by decoding the local file rather than downloading it again.
                ImageUploadFragmentDialog imageUploadFragmentDialog = ImageUploadFragmentDialog.newInstance(new ImageUploadFragmentDialog.OnImageResultListener() {
                    @Override
                    public void onSuccess(final File imageFile) {
                        userRequest.setProfilePicture(imageFile, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String url) {
                                sessionManager.setProfilePicture(url);
                                Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                profilePicture.setImageBitmap(bm);
                            }
                        }, new ErrorListenerImpl.CustomErrorListener() {
                            @Override
                            public void onError(RefinedError errorDetail) {
                                // An upload failure only shows a toast; the previous picture stays
                                // on screen.
                                Toast.makeText(OwnerProfileActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // The dialog's onError is reported to the user as an unknown internal
                        // error.
                        Toast.makeText(OwnerProfileActivity.this, errorDescriptor.getAppError(InternalErrorType.UnknownInternalError), Toast.LENGTH_LONG).show();
                    }
                });
                imageUploadFragmentDialog.show(getFragmentManager(), "uploadImageDialog");
                break;
            }
            case R.id.linear_followings: {

                intent = new Intent(this, FollowingUsersActivity.class);
                // Both follow screens receive the signed-in user's id under the extra key
                // "userId".
                intent.putExtra("userId", sessionManager.getUserId());
                startActivity(intent);
                break;
            }
            case R.id.linear_followers: {

                intent = new Intent(this, FollowerUsersActivity.class);
                intent.putExtra("userId", sessionManager.getUserId());
                startActivity(intent);
                break;
            }
            case R.id.btn_img_overflow: {
                // Drops the menu below the overflow button, offset by 40 pixels horizontally and
                // -10 vertically.
                accountPopup.showAsDropDown(overflowButton, 40, -10);
                accountPopup.update();
                break;
            }
            case R.id.linear_email_or_phone_number: {
                // Opens the dialog for whichever detail loadOwnerInfo found missing; while
                // verificationType is null, neither branch runs and the tap does nothing.
                if (verificationType == VerificationType.PhoneNumber) {
                    new SetPhoneNumberDialogFragment().show(getFragmentManager(), "SetPhoneNumberDialog");
                } else if (verificationType == VerificationType.Email) {
                    new SetEmailDialogFragment().show(getFragmentManager(), "SetEmailDialog");
                }
                break;
            }
            case R.id.btn_retry: {
                // Returns the screen to its loading state by hiding every content view, including
                // the email-or-phone row, before loadOwnerInfo runs again and reveals them on
                // success.
                errorLayout.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                userImageFrame.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                followLayout.setVisibility(View.GONE);
                userTabs.setVisibility(View.GONE);
                usernameText.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                emailOrPhoneLayout.setVisibility(View.GONE);
                this.loadOwnerInfo();
                break;
            }
            case R.id.txt_edit_recipe: {
                // The popup's edit item opens the profile editor screen.
                startActivity(new Intent(this, ProfileEditActivity.class));
                break;
            }
            case R.id.txt_logout: {
                // One listener serves both dialog buttons; only BUTTON_POSITIVE has a case, so No
                // just closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The server logout runs first, and the local session is cleared
                                // only after it succeeds; a network error shows a toast and leaves
                                // the user signed in.
                                userRequest.logout(new EmptyResponseImpl.OnEmptyResponseListener() {
                                    @Override
                                    public void onEmptyResponse() {
                                        // Users who signed in with Google are also signed out of
                                        // the Google client before the local logout.
                                        if (sessionManager.getSignInMethod() == SignInMethod.Google) {
                                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                    .requestEmail()
                                                    .requestProfile()
                                                    .requestIdToken(getString(R.string.server_client_id))
                                                    .build();
                                            // enableAutoManage ties the client's lifecycle to this
                                            // activity and reports connection failures here, where
                                            // they are shown as a toast.
                                            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(OwnerProfileActivity.this)
                                                    .enableAutoManage(OwnerProfileActivity.this, new GoogleApiClient.OnConnectionFailedListener() {
                                                        @Override
                                                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                                            Toast.makeText(OwnerProfileActivity.this, errorDescriptor.getAppError(InternalErrorType.UnknownInternalError), Toast.LENGTH_LONG).show();
                                                        }
                                                    })
                                                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                                    .build();
                                            googleApiClient.connect();
                                            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                                @Override
                                                public void onConnected(@Nullable Bundle bundle) {
                                                    // Once connected, signs out of Google. The callback
                                                    // clears the session and finishes whether or not the
                                                    // sign-out succeeded, and logs only on success.
                                                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                                                        @Override
                                                        public void onResult(@NonNull Status status) {
                                                            if (status.isSuccess()) {
                                                                Log.d("User", "Signed out successfully");
                                                            }
                                                            sessionManager.logoutUser();
                                                            // result code telling the caller that the user logged out
                                                            setResult(HomeActivity.LOGOUT_RESULT_CODE);
                                                            finish();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onConnectionSuspended(int i) {

                                                }
                                            });

                                        } else {
                                            Log.d("User", "Signed out successfully");
                                            sessionManager.logoutUser();
                                            // LOGOUT_RESULT_CODE tells the caller that the user
                                            // logged out, as in the Google branch.
                                            setResult(HomeActivity.LOGOUT_RESULT_CODE);
                                            finish();
                                        }
                                    }
                                }, new ErrorListenerImpl.CustomErrorListener() {
                                    @Override
                                    public void onError(RefinedError errorDetail) {
                                        Toast.makeText(OwnerProfileActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                                    }
                                });

                                break;
                        }
                    }
                };

                // The logout request is sent only when the user confirms with Yes.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(getString(R.string.label_yes), dialogClickListener).setNegativeButton(getString(R.string.label_no), dialogClickListener).setMessage(getString(R.string.label_ask_to_logout)).show();
                break;
            }

        }
    }

    /**
     * Receives results from dialogs. A null tag would throw NullPointerException from the String
     * switch.
     */
    @Override
    public void onDismiss(String tag, int resultCode) {
        switch (tag) {
            // Only the verification tag is handled; results under any other tag are ignored.
            case "VERIFY_FRAGMENT_TAG": {
                // RESULT_OK: the phone number or email was updated successfully
                if (resultCode == BaseDialogFragment.RESULT_OK) {
                    // On success the row is hidden, while verificationType keeps its value; the
                    // row can reappear only when loadOwnerInfo runs again and finds a detail
                    // missing.
                    emailOrPhoneLayout.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.message_successful_phone_or_email_update), Toast.LENGTH_LONG).show();

                }
                break;
            }
        }

    }
}
