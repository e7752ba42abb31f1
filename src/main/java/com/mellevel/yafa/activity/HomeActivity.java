/*
 * Runs the app's main screen: it sets up in-app billing, shows first-run guidance, and hosts four
 * content pages switched by a bottom bar. When billing setup succeeds, an inventory query looks
 * for the full-version purchase and reports any found purchase to the server; only a server
 * acknowledgement stores and applies premium status, which hides the premium button and disables
 * banner ads. onResume reapplies whatever premium flag the session holds, so the screen follows
 * the last stored result. Signed-in users get a favorite-tag count, and a zero count starts a
 * looping flash on a prompt that opens tag pinning. Results from profile, tag pinning, billing and
 * sign-in dialogs refresh the pager or these views.
 */
package com.mellevel.yafa.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.CustomPagerAdapter;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.InternalErrorType;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.enums.Market;
import com.mellevel.yafa.fragment.BaseDialogFragment;
import com.mellevel.yafa.fragment.FragmentDialogCallBack;
import com.mellevel.yafa.fragment.HomeFavoriteTagsFragment;
import com.mellevel.yafa.fragment.HomeImagesFragment;
import com.mellevel.yafa.fragment.HomeRecipesFragment;
import com.mellevel.yafa.fragment.NotificationFragment;
import com.mellevel.yafa.fragment.SetUsernameFragment;
import com.mellevel.yafa.fragment.SignInFragmentDialog;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.output.PurchaseInfo;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.util.UserValidationHelper;
import com.mellevel.yafa.util.inAppBilling.IabHelper;
import com.mellevel.yafa.util.inAppBilling.IabResult;
import com.mellevel.yafa.util.inAppBilling.Inventory;
import com.mellevel.yafa.util.inAppBilling.Purchase;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomImageView;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import ir.adad.client.Adad;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Displays the main screen
 */
public class HomeActivity extends AppCompatActivity implements FragmentDialogCallBack {

    /**
     * Result code the profile screen returns on logout, checked against requests made with code
     * 180.
     */
    public static final int LOGOUT_RESULT_CODE = 80;

    /**
     * Request code for the tag-pinning screen opened from the no-tags prompt; a RESULT_OK answer
     * stops the flash and hides the prompt.
     */
    public static final int PIN_TAGS_REQUEST_CODE = 32;

    private CustomFontButton premiumButton;
    private ImageView logoImage;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private BottomBar bottomBar;
    private CustomImageView userImage;
    private CustomImageView searchImage;
    CustomImageView noTagsImage;
    ImageView rateImage;
    /**
     * handler and hintRunnable stay null until a favorite-tag count of zero arrives; after that
     * they drive the repeating flash and must be cleared wherever the prompt goes away.
     */
    Handler handler;
    Runnable hintRunnable;
    private CustomPagerAdapter pagerAdapter;
    private UserRequest userRequest;
    SessionManager sessionManager;
    private IabHelper iabHelper;
    /**
     * False until the billing setup callback reports success; the premium and rate buttons read it
     * to choose between the market screens and an install page, so clicks before setup finishes
     * take the install path.
     */
    private boolean iabReady;
    private ErrorDescriptor errorDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Adad.initialize(this.getApplicationContext());

        // The two literals differ, so this comparison is false and the helper is built in the else
        // branch.
        if ("myket".equals("cafeBazaar")) {
            iabHelper = new IabHelper(this, "YOUR_CAFEBAZAAR_PUBLIC_KEY");
        } else {
            iabHelper = new IabHelper(this, "YOUR_MYKET_PUBLIC_KEY");
        }

        // Setup completes asynchronously; inventoryListener is a field initializer, so it already
        // exists when this callback fires after onCreate.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("myketIAB", "Setup finished.");

                if (!result.isSuccess()) {
                    // On failure no inventory query runs, so premium state is left to whatever
                    // onResume applied from the session.
                    iabReady = false;
                    // There was a problem setting up billing.
                    Log.d("myketIAB", "Problem setting up In-app Billing: " + result);
                } else {
                    iabReady = true;
                    // IAB is fully set up
                    iabHelper.queryInventoryAsync(false, new ArrayList<>(
                            Collections.singletonList("yafa_full_version")), inventoryListener);
                }
            }
        });

        // The session manager is the shared store for the hint flags, bearer token and premium
        // flag read throughout this screen.
        sessionManager = SessionManager.getInstance();

        // The intro is started on top of this activity, and onCreate keeps going, so the home
        // screen is still built underneath it.
        if (sessionManager.isFirstRun()) {
            Intent introIntent = new Intent(this, AppIntroActivity.class);
            startActivity(introIntent);
        }

        errorDescriptor = new ErrorDescriptor(this);

        setContentView(R.layout.activity_home);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchImage = (CustomImageView) findViewById(R.id.img_search);
        userImage = (CustomImageView) findViewById(R.id.img_user);
        premiumButton = (CustomFontButton) findViewById(R.id.btn_premium);
        noTagsImage = (CustomImageView) findViewById(R.id.img_no_tags);
        logoImage = (ImageView) findViewById(R.id.img_logo);
        rateImage = (ImageView) findViewById(R.id.img_rate);


        // The key marks the two-step hint as seen; it is stored only when the whole sequence
        // finishes, so a canceled sequence shows again on the next launch.
        if (!sessionManager.isHintShown("HINT45481")) {
            Typeface title_font = CustomFontUtils.getTypeFace(this, Font.IRANSansMobile);
            // getDimension returns pixels, and dividing by density converts back to the units the
            // hint expects; for example, a 48 px dimension at density 2.0 gives a text size of 24.
            float density = getResources().getDisplayMetrics().density;

            new TapTargetSequence(this)
                    .targets(
                            TapTarget.forView(userImage,
                                    getResources().getString(R.string.hint_title_account),
                                    getResources().getString(R.string.hint_description_account))
                                    .outerCircleColor(R.color.ColorPrimaryDark)      // Specify a color for the outer circle
                                    .targetCircleColor(R.color.white_foreground)     // Specify a color for the target circle
                                    .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))

                                    .textTypeface(title_font)
                                    .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                    .textColor(R.color.white_foreground)            // Specify a color for both the title and description text
                                    .dimColor(R.color.white_foreground)             // Dim behind the view with the given color
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(true)
                                    .transparentTarget(false),

                            TapTarget.forView(searchImage,
                                    getResources().getString(R.string.hint_title_search),
                                    getResources().getString(R.string.hint_description_search))
                                    .outerCircleColor(R.color.ColorPrimaryDark)      // Specify a color for the outer circle
                                    .targetCircleColor(R.color.white_foreground)     // Specify a color for the target circle
                                    .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))

                                    .textTypeface(title_font)
                                    .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                    .textColor(R.color.white_foreground)            // Specify a color for both the title and description text
                                    .dimColor(R.color.white_foreground)             // Dim behind the view with the given color
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(true)
                                    .transparentTarget(false)
                    ).listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceFinish() {
                    sessionManager.setHintShown("HINT45481");
                    // Only a user without a bearer token gets the sign-in dialog; its dismissal
                    // returns through onDismiss under SIGN_IN_FRAGMENT_TAG.
                    if (sessionManager.getBearerToken() == null) {
                        SignInFragmentDialog signInDialog = SignInFragmentDialog.newInstance(LoginReason.Default);
                        signInDialog.show(getFragmentManager(), SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG);
                    }
                }

                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                }
            }).start();
        }

        bottomBar.setDefaultTab(R.id.tab_recipes);


        userRequest = new UserRequest();

        // With a token, the tag count decides later whether the rate icon or the no-tags prompt
        // shows; without one, the rate icon is shown at once.
        if (sessionManager.getBearerToken() != null) {
            loadFavoriteTagCount();
        } else {
            rateImage.setVisibility(View.VISIBLE);
        }

        // Pages are added in the order the tab listener indexes them: tags 0, notifications 1,
        // images 2, recipes 3.
        pagerAdapter = new CustomPagerAdapter(this.getFragmentManager());
        pagerAdapter.addFragment(new HomeFavoriteTagsFragment());
        pagerAdapter.addFragment(new NotificationFragment());
        pagerAdapter.addFragment(new HomeImagesFragment());
        pagerAdapter.addFragment(new HomeRecipesFragment());

        // With four pages, a limit of 4 keeps every page alive, so switching tabs does not rebuild
        // fragments.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Each tab id maps to the pager index of its page; an unknown id leaves the
                // current page unchanged.
                switch (tabId) {
                    case R.id.tab_tags:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.tab_notifications:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.tab_images:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.tab_recipes:
                        viewPager.setCurrentItem(3);
                        break;
                    default:
                        break;
                }
            }
        });

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(HomeActivity.this, SearchActivity.class);
                startActivity(searchIntent);
            }
        });

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile opens only when validation passes, and it uses request code 180 so a
                // logout result can be caught in onActivityResult.
                if (UserValidationHelper.isValid(HomeActivity.this, LoginReason.Default)) {
                    Intent profileIntent = new Intent(HomeActivity.this, OwnerProfileActivity.class);
                    startActivityForResult(profileIntent, 180);
                }
            }
        });

        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // iabReady stands in for a usable market app; when it is false the user sees an
                // error toast and the market's install page instead of the purchase screen.
                if (iabReady) {
                    Intent purchaseIntent = new Intent(HomeActivity.this, PurchaseActivity.class);
                    startActivity(purchaseIntent);
                } else {
                    Toast.makeText(HomeActivity.this, errorDescriptor.getAppError(InternalErrorType.MarketNotInstalled), Toast.LENGTH_LONG).show();

                    final String appPackageName = getString(R.string.url_market_install);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appPackageName));
                    startActivity(intent);
                }
            }
        });

        rateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (iabReady) {
                    // The rate address is the market's rate URL with this app's package name
                    // appended, and setPackage sends the intent only to the market app.
                    final String appPackageName = getString(R.string.url_market_rate) + getPackageName();
                    Intent intent;

                    if ("myket".equals("cafeBazaar"))
                        intent = new Intent(Intent.ACTION_EDIT);
                    else
                        intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse(appPackageName));
                    intent.setPackage(getString(R.string.market_package));
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeActivity.this, errorDescriptor.getAppError(InternalErrorType.MarketNotInstalled), Toast.LENGTH_LONG).show();

                    final String appPackageName = getString(R.string.url_market_install);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appPackageName));
                    startActivity(intent);
                }
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A launch from a notification opens on tab position 1, the notifications page.
        if (this.getIntent().getBooleanExtra("isFromNotification", false)) {
            bottomBar.setDefaultTabPosition(1);
        }
    }

    /**
     * Handles the inventory result: a failed query clears premium, a missing purchase clears only
     * the stored flag, and a found purchase is sent to the server before premium is granted.
     */
    private final IabHelper.QueryInventoryFinishedListener inventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d("myketIAB", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d("myketIAB", "Failed to query inventory: " + result);
                // A failed query updates both the stored flag and the views, since no server call
                // follows.
                sessionManager.setPremiumStatus(false);
                applyPremiumState(false);
                return;
            }

            Log.d("myketIAB", "Query inventory was successful.");

            boolean isPremiumAcquired = inventory
                    .hasPurchase("yafa_full_version");
            // Only the stored flag is cleared here; the views follow it on the next onResume.
            if (!isPremiumAcquired) {
                sessionManager.setPremiumStatus(false);
            }

            if (isPremiumAcquired) {
                Purchase purchase = inventory.getPurchase("yafa_full_version");
                // The purchase details and this device's id are packaged so the server can record
                // the purchase.
                PurchaseInfo purchaseInfo = new PurchaseInfo();
                purchaseInfo.setDeviceId(sessionManager.getDeviceId());
                purchaseInfo.setSku(purchase.getSku());
                purchaseInfo.setPurchaseDeveloperPayload(purchase
                        .getDeveloperPayload());
                purchaseInfo.setPurchaseToken(purchase.getToken());
                purchaseInfo.setTimestamp(purchase.getPurchaseTime());

                if ("myket".equals("cafeBazaar"))
                    purchaseInfo.setMarket(Market.CafeBazaar);
                purchaseInfo.setMarket(Market.Myket);

                // Premium is stored and applied only after the server answers with an empty
                // response; any error stores and applies non-premium, even though the market
                // reported a purchase.
                userRequest.setPurchaseInfo(purchaseInfo, new EmptyResponseImpl.OnEmptyResponseListener() {
                    @Override
                    public void onEmptyResponse() {
                        sessionManager.setPremiumStatus(true);
                        applyPremiumState(true);
                    }
                }, new ErrorListenerImpl.CustomErrorListener() {
                    @Override
                    public void onError(RefinedError errorDetail) {
                        sessionManager.setPremiumStatus(false);
                        applyPremiumState(false);
                    }
                });
            }

            Log.d("myketIAB",
                    "User is "
                            + (isPremiumAcquired ? "PREMIUM"
                            : "NOT PREMIUM"));
            Log.d("myketIAB",
                    "Initial inventory query finished; enabling main UI.");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispose is called only when setup succeeded; the helper reference is dropped either way.
        if (iabReady && iabHelper != null)
            iabHelper.dispose();

        iabHelper = null;
        // The no-tags prompt's flash reposts itself, so it is stopped with the screen.
        if (handler != null)
            handler.removeCallbacks(hintRunnable);
    }

    /**
     * Premium shows the logo and hides the premium button with banner ads off; non-premium does
     * the reverse and turns banner ads back on.
     */
    private void applyPremiumState(boolean premium) {
        if (premium) {
            Adad.disableBannerAds();
            logoImage.setVisibility(View.VISIBLE);
            premiumButton.setVisibility(View.GONE);
        } else {
            Adad.enableBannerAds();
            logoImage.setVisibility(View.GONE);
            premiumButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server for the user's favorite-tag count; zero starts the no-tags prompt, any other
     * count shows the rate icon, and an error shows the rate icon plus a network error toast.
     */
    private void loadFavoriteTagCount() {
        userRequest.GetNumberOfFavoriteTags(new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                int count = response.intValue();
                if (count == 0) {
                    noTagsImage.setVisibility(View.VISIBLE);
                    rateImage.setVisibility(View.GONE);

                    // A new handler and runnable are created on each call, so a second call with
                    // zero tags first stops the flash it replaces.
                    if (handler != null)
                        handler.removeCallbacks(hintRunnable);
                    handler = new Handler();
                    // Each run plays a 1500 ms flash and reposts itself 1500 ms later, so flashes
                    // run back to back until the callback is removed.
                    hintRunnable = new Runnable() {
                        @Override
                        public void run() {
                            YoYo.with(Techniques.Flash).duration(1500).playOn(noTagsImage);
                            handler.postDelayed(this, 1500);
                        }
                    };

                    // This hint is marked shown only when its target is clicked, because it cannot
                    // be canceled.
                    if (!sessionManager.isHintShown("HINT994542")) {
                        Typeface title_font = CustomFontUtils.getTypeFace(HomeActivity.this, Font.IRANSansMobile);
                        float density = getResources().getDisplayMetrics().density;

                        TapTargetView.showFor(HomeActivity.this,
                                TapTarget.forView(noTagsImage,
                                        getResources().getString(R.string.hint_title_favorite_tags),
                                        getResources().getString(R.string.hint_description_favorite_tags))
                                        .outerCircleColor(R.color.ColorPrimaryDark)      // Specify a color for the outer circle
                                        .targetCircleColor(R.color.white_foreground)     // Specify a color for the target circle
                                        .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))

                                        .textTypeface(title_font)
                                        .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                        .textColor(R.color.white_foreground)            // Specify a color for both the title and description text
                                        .dimColor(R.color.white_foreground)             // Dim behind the view with the given color
                                        .drawShadow(true)
                                        .cancelable(false)
                                        .tintTarget(true)
                                        .transparentTarget(false),

                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);
                                        sessionManager.setHintShown("HINT994542");
                                    }
                                }
                        );
                    }


                    // The flash starts after the hint is set up and runs whether or not the hint
                    // appears.
                    handler.post(hintRunnable);

                    // Pinning tags opens for a result, so a successful pin comes back under
                    // PIN_TAGS_REQUEST_CODE.
                    noTagsImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent pinTagsIntent = new Intent(HomeActivity.this, AllTagsActivity.class);
                            startActivityForResult(pinTagsIntent, PIN_TAGS_REQUEST_CODE);
                        }
                    });
                } else {
                    rateImage.setVisibility(View.VISIBLE);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError errorDetail) {
                rateImage.setVisibility(View.VISIBLE);
                Toast.makeText(HomeActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PIN_TAGS_REQUEST_CODE:
                // Only a successful pin stops the flash, hides the prompt and refreshes the pages;
                // the rate icon stays hidden here.
                if (resultCode == RESULT_OK) {
                    if (handler != null) {
                        handler.removeCallbacks(hintRunnable);
                    }
                    noTagsImage.setVisibility(View.GONE);
                    pagerAdapter.notifyDataSetChanged();
                }
                break;
            case 180:
                // A logout resets the screen to its signed-out look: pages refresh, the no-tags
                // prompt hides and the rate icon shows.
                if (resultCode == LOGOUT_RESULT_CODE) {
                    pagerAdapter.notifyDataSetChanged();
                    noTagsImage.setVisibility(View.GONE);
                    rateImage.setVisibility(View.VISIBLE);
                }
                break;
            case 448:
                // Results with this request code are passed to the billing helper, which reports
                // whether it consumed them.
                if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d("myketIAB", "onActivityResult handled by IABUtil.");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so views match the stored premium flag even before
        // billing or the server has answered.
        applyPremiumState(sessionManager.isPremium());
    }

    @Override
    public void onDismiss(String dialogTag, int resultCode) {
        if (dialogTag != null)
            switch (dialogTag) {
                case SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG:
                    // Only RESULT_OK marks a successful dialog; any other code changes nothing.
                    if (resultCode == BaseDialogFragment.RESULT_OK) {
                        pagerAdapter.notifyDataSetChanged();
                        Toast.makeText(this, getString(R.string.message_successful_username_save), Toast.LENGTH_LONG).show();
                    }
                    break;
                // A successful sign-in refreshes the pages, greets the user by name and loads the
                // tag count that was skipped at startup without a token.
                case SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG:
                    if (resultCode == BaseDialogFragment.RESULT_OK) {
                        pagerAdapter.notifyDataSetChanged();
                        Toast.makeText(this, sessionManager.getUsername() + " " + getString(R.string.message_successful_login), Toast.LENGTH_LONG).show();
                        loadFavoriteTagCount();
                    }
                    break;
            }
    }
}
