/*
 * Shows another user's profile, chosen by the "userId" intent extra, and redirects to
 * OwnerProfileActivity when that id matches the signed-in session user. onCreate binds views,
 * builds a two-page tab pager of the user's images and recipes, and calls loadUserInfo, whose
 * Volley callback either reveals the profile views and fills them or shows the error panel. The
 * fetched UserInfo is kept in a field, and the follow toggle's listener later updates it after
 * each successful follow request. The retry button hides the content, shows the loading frame and
 * runs loadUserInfo again.
 */
package com.mellevel.yafa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.CustomPagerAdapter;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.fragment.UserImagesFragment;
import com.mellevel.yafa.fragment.UserRecipesFragment;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.UserInfo;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.view.CompatCircleImageView;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomFontToggleButton;
import com.mellevel.yafa.view.CustomView;

public class OtherUserProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private UserRequest userRequest;
    CompatCircleImageView profileImage;
    ImageLoader imageLoader;
    private CustomFontTextView errorText;
    CustomFontTextView usernameText, followersCountText, followingsCountText;
    private CustomFontButton retryButton;
    CustomFontToggleButton followToggle;
    private String userId;
    LinearLayout followLayout;
    private LinearLayout followersLayout, followingsLayout;
    LinearLayout errorLayout;
    FrameLayout loadingLayout, userImageFrame;
    View imageLoadingView;
    CustomView dividerLine;
    private ImageButton backButton;
    TabLayout tabLayout;
    ViewPager viewPager;
    private ErrorDescriptor errorDescriptor;
    /**
     * Stays null until the first successful loadUserInfo response; the follow listener reads and
     * mutates it to keep the follower count in step with the server.
     */
    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userId = getIntent().getStringExtra("userId");

        // The own-profile check runs before setContentView, so the redirect branch inflates
        // nothing and binds no listeners. A missing extra gives a null userId, equals returns
        // false, and the other-user screen is built.
        if (SessionManager.getInstance().getUserId() != null && SessionManager.getInstance().getUserId().equals(userId)) {
            // Calling finish() before startActivity drops this screen from the back stack, so
            // pressing back from the owner profile does not return here.
            finish();
            startActivity(new Intent(this, OwnerProfileActivity.class));
        } else {

            setContentView(R.layout.activity_other_user_profile);
            userRequest = new UserRequest();
            errorDescriptor = new ErrorDescriptor(this);

            // Must run after setContentView, since every findViewById inside it looks up the
            // inflated layout.
            utilInitView();

            imageLoader = VolleySingleton.getInstance().getImageLoader();

            // Tabs
            CustomPagerAdapter adapter = new CustomPagerAdapter(getFragmentManager());
            // Adding the fragments in this order makes page 0 the images list and page 1 the
            // recipes list, which the getTabAt(0) and getTabAt(1) calls below rely on.
            adapter.addFragment(UserImagesFragment.newInstance(userId));
            adapter.addFragment(UserRecipesFragment.newInstance(userId));
            viewPager.setAdapter(adapter);

            // setupWithViewPager creates one tab per adapter page, so the tabs exist only after
            // this call.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Log.d("onTabSelected", "Tab");

                    // Every tab's custom view is set by createTabView, so it is a LinearLayout
                    // whose first child is the title text view; any other custom view would make
                    // these casts throw.
                    LinearLayout linearLayout = (LinearLayout) tab.getCustomView();
                    CustomFontTextView textView = (CustomFontTextView) linearLayout.getChildAt(0);
                    textView.setFont(Font.IRANSansMobile_Bold);
                    textView.setTextColor(ContextCompat.getColor(OtherUserProfileActivity.this, R.color.ColorPrimary));
                    textView.setTextOpacity(Opacity.NoOpacity);

                    // Keeps the pager in step with a tab picked by tapping.
                    viewPager.setCurrentItem(tab.getPosition());
                }

                // Undoes the selected styling: regular font, black colour and secondary opacity.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Log.d("onTabUnselected", "Tab");

                    LinearLayout linearLayout = (LinearLayout) tab.getCustomView();
                    CustomFontTextView textView = (CustomFontTextView) linearLayout.getChildAt(0);
                    textView.setFont(Font.IRANSansMobile);
                    textView.setTextColor(ContextCompat.getColor(OtherUserProfileActivity.this, R.color.black));
                    textView.setTextOpacity(Opacity.DarkSecondary);

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Log.d("onTabReselected", "Tab");
                }
            });

            // The listener is registered first, so the select() on tab 1 below runs
            // onTabUnselected for tab 0 and onTabSelected for tab 1. The screen therefore opens on
            // the recipes page with both tabs styled to match.
            tabLayout.getTabAt(0).setCustomView(createTabView(getString(R.string.label_tab_title_images)));
            tabLayout.getTabAt(1).setCustomView(createTabView(getString(R.string.label_tab_title_recipes))).select();

            loadUserInfo();

            // Listener wiring comes after loadUserInfo is started; the success callback detaches
            // and reattaches this same listener while it sets the toggle's state.
            followToggle.setOnCheckedChangeListener(followCheckedListener);
            retryButton.setOnClickListener(this);
            followersLayout.setOnClickListener(this);
            followingsLayout.setOnClickListener(this);
            backButton.setOnClickListener(this);
        }
    }

    private void loadUserInfo() {

        // The response listener is typed with UserInfo, and failures arrive as a RefinedError.
        // errorDescriptor turns that into the message shown in errorText.
        userRequest.getOtherUserInfo(userId, new Response.Listener<UserInfo>() {
            @Override
            public void onResponse(final UserInfo response) {

                // Saved for followCheckedListener, which toggles the follow state on this object
                // and reads its follower count.
                userInfo = response;

                errorLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);

                followToggle.setVisibility(View.VISIBLE);
                userImageFrame.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);
                followLayout.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                usernameText.setVisibility(View.VISIBLE);

                usernameText.setText(response.getUsername());
                // Both counts go through setFarsiText instead of setText.
                followingsCountText.setFarsiText(String.valueOf(response.getNumOfFollowings()));
                followersCountText.setFarsiText(String.valueOf(response.getNumOfFollowers()));

                // Setting the checked state in code would otherwise fire followCheckedListener and
                // send an unwanted follow or unfollow request to the server.
                followToggle.setOnCheckedChangeListener(null);
                followToggle.setChecked(response.doesUserFollow());
                followToggle.setOnCheckedChangeListener(followCheckedListener);

                if (response.getUserImageUrl() != null) {
                    // The response gives a path, which is appended to a fixed server prefix. A
                    // null path takes the else branch and shows the default gray avatar.
                    String profileImageUrl = "http://app.example/WebApplication" + response.getUserImageUrl();
                    imageLoader.get(profileImageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            // Volley's ImageLoader calls onResponse at once with isImmediate true
                            // and a null bitmap when the image is not cached. Returning here keeps
                            // the loading view until the real bitmap arrives in a second call.
                            if (isImmediate && response.getBitmap() == null)
                                return;

                            imageLoadingView.setVisibility(View.GONE);
                            profileImage.setVisibility(View.VISIBLE);
                            profileImage.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A failed image download shows the warning drawable in the circle
                            // instead of leaving the loading view up.
                            imageLoadingView.setVisibility(View.GONE);
                            profileImage.setVisibility(View.VISIBLE);
                            profileImage.setImageResource(R.drawable.round_warning_sign);
                        }
                    });
                } else {
                    imageLoadingView.setVisibility(View.GONE);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageResource(R.drawable.gray_profile_user);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError errorDetail) {

                // On failure the content views keep whatever visibility they had, and only the
                // error panel and its retry button show.
                errorText.setText(errorDescriptor.getNetError(errorDetail));
                errorLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    private View createTabView(String title) {
        // Inflated with a null parent, so the layout params are set here by hand as wrap-content
        // in both directions.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.home_tab_view, null);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        CustomFontTextView textView = (CustomFontTextView) linearLayout.findViewById(R.id.txt_tab_title);
        textView.setText(title);
        // Only a title equal to this hard-coded literal gets the selected style, so the starting
        // look depends on the localized label text. After that the tab listener restyles tabs on
        // each selection change.
        if (title.equals("غذاها")) {
            textView.setFont(Font.IRANSansMobile_Bold);
            textView.setTextColor(ContextCompat.getColor(this, R.color.ColorPrimary));
            textView.setTextOpacity(Opacity.NoOpacity);
        } else {
            textView.setFont(Font.IRANSansMobile);
            textView.setTextColor(ContextCompat.getColor(this, R.color.black));
            textView.setTextOpacity(Opacity.DarkSecondary);
        }

        return linearLayout;
    }

    /**
     * Fields are cast to their custom view types, so a layout whose ids point to other view
     * classes fails here with a ClassCastException.
     */
    private void utilInitView() {

        userImageFrame = (FrameLayout) findViewById(R.id.frame_user_image);
        imageLoadingView = findViewById(R.id.view_image_loading);
        errorText = (CustomFontTextView) findViewById(R.id.txt_error);
        followLayout = (LinearLayout) findViewById(R.id.linear_follow);
        retryButton = (CustomFontButton) findViewById(R.id.btn_retry);
        dividerLine = (CustomView) findViewById(R.id.divider_line_2);
        loadingLayout = (FrameLayout) findViewById(R.id.frame_loading);
        errorLayout = (LinearLayout) findViewById(R.id.linear_error);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        usernameText = (CustomFontTextView) findViewById(R.id.txt_username);
        tabLayout = (TabLayout) findViewById(R.id.tabs_user);
        followToggle = (CustomFontToggleButton) findViewById(R.id.btn_toggle_follow);
        followersCountText = (CustomFontTextView) findViewById(R.id.txt_followers);
        followingsCountText = (CustomFontTextView) findViewById(R.id.txt_followings);
        followersLayout = (LinearLayout) findViewById(R.id.linear_followers);
        followingsLayout = (LinearLayout) findViewById(R.id.linear_followings);
        profileImage = (CompatCircleImageView) findViewById(R.id.img_profile_picture);
        backButton = (ImageButton) findViewById(R.id.btn_img_back);
    }

    /**
     * Each user flip of the toggle sends one TriggerFollow request for userId. isChecked is
     * captured so the error path can restore the state from before the flip.
     */
    final CompoundButton.OnCheckedChangeListener followCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

            userRequest.TriggerFollow(userId, new EmptyResponseImpl.OnEmptyResponseListener() {
                @Override
                public void onEmptyResponse() {

                    // The empty success response carries no new counts, so the cached UserInfo
                    // flips its own follow state and the follower text is redrawn from it.
                    userInfo.toggleFollow();
                    followersCountText.setFarsiText(String.valueOf(userInfo.getNumOfFollowers()));
                }
            }, new ErrorListenerImpl.CustomErrorListener() {
                @Override
                public void onError(RefinedError errorDetail) {

                    // The failure is shown as a long toast, and the toggle is set back to
                    // !isChecked, the state before the user's tap.
                    Toast.makeText(OtherUserProfileActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();

                    // Revert the toggle without triggering another request
                    followToggle.setOnCheckedChangeListener(null);
                    followToggle.setChecked(!isChecked);
                    followToggle.setOnCheckedChangeListener(followCheckedListener);
                }
            });
        }
    };

    @Override
    public void onClick(View v) {

        // One handler serves all four clickable views, picked by view id. The followers and
        // followings screens get the profile's userId under the same "userId" key this activity
        // reads.
        switch (v.getId()) {
            case R.id.btn_img_back:
                onBackPressed();
                break;
            case R.id.linear_followings:

                Intent followingsIntent = new Intent(this, FollowingUsersActivity.class);
                followingsIntent.putExtra("userId", userId);
                startActivity(followingsIntent);
                break;
            case R.id.linear_followers:

                Intent followersIntent = new Intent(this, FollowerUsersActivity.class);
                followersIntent.putExtra("userId", userId);
                startActivity(followersIntent);
                break;
            case R.id.btn_retry:

                // Puts the screen back into its loading state before fetching again; the success
                // callback turns these same views visible once more.
                errorLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);

                followToggle.setVisibility(View.GONE);
                userImageFrame.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
                followLayout.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                usernameText.setVisibility(View.GONE);

                loadUserInfo();
                break;
        }
    }
}
