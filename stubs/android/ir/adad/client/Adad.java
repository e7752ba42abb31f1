/*
 * Stand-in for ir.adad.client.Adad, the entry point of the Adad ad network's client (not served
 * by any registry). There is no ad server: banners are placeholders, shown while banner ads are
 * enabled and hidden while they are disabled.
 */
package ir.adad.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches banner ads on and off for every Banner on screen. Called on the main thread.
 */
public final class Adad {

    private static boolean bannerAdsEnabled = true;
    private static final List<Banner> banners = new ArrayList<>();

    private Adad() {
    }

    /**
     * Prepares the client; the placeholder needs no key or connection, so nothing is done.
     */
    public static void initialize(Context context) {
    }

    /**
     * Shows the banners, now and from then on.
     */
    public static void enableBannerAds() {
        setBannerAdsEnabled(true);
    }

    /**
     * Hides the banners, now and from then on.
     */
    public static void disableBannerAds() {
        setBannerAdsEnabled(false);
    }

    private static void setBannerAdsEnabled(boolean enabled) {
        bannerAdsEnabled = enabled;
        for (Banner banner : banners)
            banner.applyBannerAdsState();
    }

    static boolean isBannerAdsEnabled() {
        return bannerAdsEnabled;
    }

    static void register(Banner banner) {
        if (!banners.contains(banner))
            banners.add(banner);
    }

    static void unregister(Banner banner) {
        banners.remove(banner);
    }
}
