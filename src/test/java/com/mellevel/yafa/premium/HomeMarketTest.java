package com.mellevel.yafa.premium;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ir.adad.client.Banner;
import market.StandInMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home and the market: job 49, restoring premium at start (the unpaid user stays non-premium),
 * job 50, rating the app in the market, and a phone without the market.
 */
public class HomeMarketTest extends JobTestBase {

    @Before
    public void runBillingWorkInline() {
        // IabHelper's market calls then finish while the main thread runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Called after the executor override, so the billing work Home starts during setup already
        // runs inline.
        skipIntroAndHints();
    }

    @Test
    public void startWithUnpaidMarketKeepsPremiumOff() {
        // Installed before Home is built, so the billing check Home runs as it starts finds the
        // market.
        StandInMarket.install(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The market's answer on owned items (nothing) is stored as not premium.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("yafa_shared_Pref", 0)
                .contains("KEY_IS_PREMIUM"));
        // SessionManager is a process-wide singleton, so this reads the same premium flag the
        // stored preference fed.
        assertFalse(SessionManager.getInstance().isPremium());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_premium).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.img_logo).getVisibility());
        // A Banner newly made on Home is expected to be visible while the user is not premium.
        assertEquals("banner ads are on", View.VISIBLE, new Banner(home).getVisibility());
    }

    @Test
    public void rateIconOpensTheAppsPageInTheMarket() {
        StandInMarket.install(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.img_rate).performClick();

        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The comment page is addressed by the running app's own package name, and the next line
        // pins the intent to the market's package.
        assertEquals(Uri.parse("myket://comment?id=" + home.getPackageName()), rate.getData());
        assertEquals(StandInMarket.PACKAGE, rate.getPackage());
    }

    @Test
    public void withoutMarketPremiumButtonAndRateIconSendToMarketInstall() {
        // No StandInMarket.install here, so the market is absent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String notInstalled = home.getString(R.string.error_bazaar_not_installed);

        for (int button : new int[]{R.id.btn_premium, R.id.img_rate}) {
            // Cleared on each pass, so a toast left from the first button cannot satisfy the check
            // for the second.
            ShadowToast.reset();
            home.findViewById(button).performClick();

            assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());
            Intent install = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(Uri.parse("https://myket.ir/"), install.getData());
            // With no package set, any app that handles the web link may open it.
            assertEquals(null, install.getPackage());
            // Each click is expected to start exactly one activity.
            assertEquals(null, shadowOf(home).getNextStartedActivity());
        }
    }
}
