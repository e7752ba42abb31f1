/*
 * Stand-in for ir.adad.client.InterstitialAdListener of the Adad ad network's client (not served
 * by any registry): the callbacks the app overrides. The placeholder Banner calls only
 * onRemoveAdsRequested.
 */
package ir.adad.client;

import org.json.JSONObject;

/**
 * Ad events heard by the app.
 */
public interface InterstitialAdListener {

    /** An ad was loaded. */
    void onAdLoaded();

    /** An ad failed to load. */
    void onAdFailedToLoad();

    /** An interstitial ad was shown. */
    void onInterstitialAdDisplayed();

    /** An interstitial ad was closed. */
    void onInterstitialClosed();

    /** A message came from the ad network. */
    void onMessageReceive(JSONObject jsonObject);

    /** The user asked to remove the ads. */
    void onRemoveAdsRequested();
}
