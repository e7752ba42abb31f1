/*
 * Runs the premium-upgrade screen. It fetches promotion data (a price and a list of features) from
 * the server, fills the views with it, and keeps a heart image animating in a loop. The purchase
 * button starts an in-app purchase through IabHelper, which sets itself up asynchronously in
 * onCreate. onActivityResult hands the billing result back to the helper, which then calls
 * purchaseFinishedListener. When the full-version purchase succeeds, its details go to the server,
 * and only after the server confirms does the session become premium and banner ads turn off.
 */
package com.mellevel.yafa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Response;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Market;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.PromotionInfo;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.output.PurchaseInfo;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.inAppBilling.IabHelper;
import com.mellevel.yafa.util.inAppBilling.IabResult;
import com.mellevel.yafa.util.inAppBilling.Purchase;
import com.mellevel.yafa.view.CustomFontTextView;

import ir.adad.client.Adad;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class PurchaseActivity extends AppCompatActivity {

    private CustomFontTextView priceText;
    private LinearLayout featuresContainer;
    private Button purchaseButton;
    private FrameLayout loadingFrame;
    private LinearLayout errorLayout;
    private ScrollView promotionScroll;
    private CustomFontTextView errorText;
    /**
     * Null until the promotion request succeeds; onResponse replaces it with the server's data.
     */
    private PromotionInfo promotionInfo;
    private ImageView loveImage;
    private ImageView backButton;

    /**
     * Created on the UI thread in onCreate, so the animation runnable it reposts also runs there.
     */
    private Handler handler;

    /**
     * Built in onCreate and shared by the purchase button and onActivityResult, so both depend on
     * onCreate having run first.
     */
    private IabHelper iabHelper;
    private ErrorDescriptor errorDescriptor;
    private SessionManager sessionManager;
    /**
     * Set to a new random UUID on each purchase click and sent to the store as the developer
     * payload.
     */
    private String purchasePayload;
    private boolean purchaseInProgress = false;

    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // IabHelper calls this when the purchase flow ends. A failure is only logged, and a
        // successful purchase of any SKU other than yafa_full_version is ignored.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d("myketIAB", "Error purchasing: " + result);
            } else if (purchase.getSku().equals("yafa_full_version")) {
                // Gathers the device id and the store's token, payload and time into the object
                // the server records.
                PurchaseInfo purchaseInfo = new PurchaseInfo();
                purchaseInfo.setDeviceId(sessionManager.getDeviceId());
                purchaseInfo.setSku(purchase.getSku());
                purchaseInfo.setPurchaseDeveloperPayload(purchase.getDeveloperPayload());
                purchaseInfo.setPurchaseToken(purchase.getToken());
                purchaseInfo.setTimestamp(purchase.getPurchaseTime());
                if ("myket".equals("cafeBazaar"))
                    purchaseInfo.setMarket(Market.CafeBazaar);
                purchaseInfo.setMarket(Market.Myket);

                // The result is not trusted locally: premium status changes only inside these
                // server callbacks.
                new UserRequest().setPurchaseInfo(purchaseInfo, new EmptyResponseImpl.OnEmptyResponseListener() {
                            @Override
                            public void onEmptyResponse() {
                                // Sets premium and disables ads before finish() so the next screen
                                // already sees the upgraded state.
                                sessionManager.setPremiumStatus(true);
                                Adad.disableBannerAds();
                                Toast.makeText(PurchaseActivity.this, getString(R.string.message_successful_purchase), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                        , new ErrorListenerImpl.CustomErrorListener() {
                            @Override
                            public void onError(RefinedError error) {
                                // On a server error, ads come back and premium is cleared, even
                                // though the store reported success. The activity stays open.
                                Adad.enableBannerAds();
                                sessionManager.setPremiumStatus(false);
                                Toast.makeText(PurchaseActivity.this, errorDescriptor.getNetError(error), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        sessionManager = SessionManager.getInstance();
        // Turns a RefinedError into the text shown to the user, both here and in the purchase
        // error path.
        errorDescriptor = new ErrorDescriptor(this);

        String base64EncodedPublicKey = "";
        if ("myket".equals("cafeBazaar"))
            base64EncodedPublicKey = "MIHNMA0GCSqGSIb3DQEBAQUAA4G7ADCBtwKBrwCui6w3QN6QHdLP0wrrb2jrMm7N1DD8eLkEU5I1u/BOPtpE7wSSSeu45DK0l7QRfzfQJOGna3INCg4t5dIJFN3sYuPRcsNMKDwpaeSfQO0Ri0/3iyf9bTua7UZ4F28KpwGtnFfho5BEHhsegsk59fNDIbEvHaXswKDldqmZhUvJK1WU2VjdVPVwmwtOGMIqgQTwcZXmkew0gKrZpDTmR46MRr8OzDo/jNfUNk1v9pcCAwEAAQ==";
        else
            base64EncodedPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCTngSAuVRVwd5KjoxdX0iLjVmO9Nv9V/fswVCMocIPyar1QFzRo1ZFkxXIKr8Pi9guoKJ9y8zzwSmj+iV9DvwqnypBhouJv6s41r1oJNqVp6LEvmIbH1uDb4mWL9LmIf6DcivzCTB/YTZhsb2+1C2uMv47kSTuLRH/7Ox5WzSCtQIDAQAB";

        // Create the helper, passing it our context and the public key to verify signatures with
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("myketIAB", "Setup finished.");
                // Setup failure is only logged; nothing else in the screen reacts to it.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("myketIAB", "Problem setting up In-app Billing: " + result);
                }
            }
        });

        loveImage = (ImageView) findViewById(R.id.img_love);
        priceText = (CustomFontTextView) findViewById(R.id.txt_price);
        featuresContainer = (LinearLayout) findViewById(R.id.linear_features_container);
        purchaseButton = (Button) findViewById(R.id.btn_market_purchase);
        loadingFrame = (FrameLayout) findViewById(R.id.frame_loading);
        errorLayout = (LinearLayout) findViewById(R.id.linear_error);
        promotionScroll = (ScrollView) findViewById(R.id.scroll_promotion);
        errorText = (CustomFontTextView) findViewById(R.id.txt_error);
        backButton = (ImageView) findViewById(R.id.btn_img_back);

        final Random random = new Random();
        final List<Techniques> animations = new ArrayList<Techniques>();

        // RubberBand is listed twice, so a uniform pick over these four entries chooses it half
        // the time (2 of 4), and Wave and Swing a quarter each.
        animations.add(Techniques.Wave);
        animations.add(Techniques.RubberBand);
        animations.add(Techniques.RubberBand);
        animations.add(Techniques.Swing);

        UserRequest request = new UserRequest();

        handler = new Handler();
        // Each run plays a randomly chosen 1500 ms animation and reschedules itself 1800 ms later,
        // which leaves about a 300 ms pause between animations.
        Runnable changeAnimator = new Runnable() {
            @Override
            public void run() {
                YoYo.with(animations.get(random.nextInt(animations.size()))).duration(1500).playOn(loveImage);
                handler.postDelayed(this, 1800);
            }
        };

        // The first run happens as soon as the main looper gets to it; after that the runnable
        // keeps reposting itself.
        handler.post(changeAnimator);

        // Both callbacks hide the loading frame. Success reveals the promotion scroll and error
        // reveals the error layout, so exactly one of them replaces the loader.
        request.getPurchasePromotionInfo(new Response.Listener<PromotionInfo>() {
            @Override
            public void onResponse(PromotionInfo promotionInfo) {
                loadingFrame.setVisibility(View.GONE);
                promotionScroll.setVisibility(View.VISIBLE);
                PurchaseActivity.this.promotionInfo = promotionInfo;

                // The price and the features are read from the field just assigned, which holds
                // the same object as the callback argument.
                priceText.setFarsiText(PurchaseActivity.this.promotionInfo.getPrice());

                // Each feature string becomes one inflated partial_feature row. Inflating with
                // attachToRoot false and then calling addView adds each row exactly once; an empty
                // list leaves the container empty.
                for (String s : PurchaseActivity.this.promotionInfo.getFeatures()) {
                    View view = getLayoutInflater().inflate(R.layout.partial_feature, featuresContainer, false);
                    CustomFontTextView featureText = (CustomFontTextView) view.findViewById(R.id.txt_feature);
                    featureText.setFarsiText(s);
                    featuresContainer.addView(view);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError error) {
                loadingFrame.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorText.setFarsiText(errorDescriptor.getNetError(error));
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh payload is generated for each attempt, so repeated clicks never reuse an
                // earlier value.
                purchasePayload = UUID.randomUUID().toString();

                // 448 is the request code. The store result comes back to onActivityResult
                // carrying it, and handleActivityResult matches against it.
                iabHelper.launchPurchaseFlow(PurchaseActivity.this, "yafa_full_version", 448, purchaseFinishedListener, purchasePayload);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the system back behaviour, so the on-screen arrow and the hardware
                // back button act the same.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belonged to the billing flow. It
        // consumes that result and triggers purchaseFinishedListener; any other result goes to the
        // default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("myketIAB", "onActivityResult handled by IABUtil.");
        }
    }
}
