/*
 * Stands in for the Myket market app (package ir.mservices.market) being installed on the phone:
 * installs MarketBillingService and MarketPurchaseActivity into Robolectric's package manager and
 * lets bindService reach the service. A phone without the market = install not called.
 */
package market;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the stand-in market, switches it between unpaid (the default) and paid, and plays the
 * market's purchase screen for an activity that launched a purchase.
 */
public final class StandInMarket {

    /** The market's package, as the app's BuildConfig.MARKET_APPLICATION_ID names it. */
    public static final String PACKAGE = "ir.mservices.market";
    /** The action the app binds the billing service with. */
    public static final String BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND";

    static final String SKU = "yafa_full_version";
    /** What the paid market returns in place of a signature: it holds no signing key. */
    static final String UNSIGNED = Base64.getEncoder()
            .encodeToString("not signed by the market".getBytes(StandardCharsets.UTF_8));

    private static volatile boolean paid = false;

    private StandInMarket() {
    }

    /**
     * Installs the market into the app's Robolectric world, unpaid: the package with its billing
     * service (found by queryIntentServices with the bind action) and purchase screen, and
     * bindService connecting to the service's binder. Call before the activity that starts
     * billing setup is created.
     */
    public static void install(Application app) {
        paid = false;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);

        ComponentName billing = new ComponentName(PACKAGE, MarketBillingService.class.getName());
        packageManager.addServiceIfNotPresent(billing);
        packageManager.addIntentFilterForService(billing, new IntentFilter(BIND_ACTION));
        packageManager.addActivityIfNotPresent(new ComponentName(PACKAGE, MarketPurchaseActivity.class.getName()));

        Intent bind = new Intent(BIND_ACTION).setPackage(PACKAGE);
        IBinder binder = Robolectric.buildService(MarketBillingService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing, binder);
    }

    /**
     * Tests only: paid makes the market report yafa_full_version as owned and its purchase screen
     * return a purchase, both unsigned (so the app's signature check refuses them).
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    static boolean isPaid() {
        return paid;
    }

    /**
     * Plays the market's purchase screen that the caller's last purchase flow opened (through
     * startIntentSenderForResult) and hands its result to the caller's onActivityResult with the
     * request code of that flow, as the phone does when the screen closes.
     */
    public static void answerPurchase(Activity caller) {
        ShadowActivity.IntentSenderRequest request = shadowOf(caller).getLastIntentSenderRequest();
        if (request == null) {
            throw new IllegalStateException("No purchase screen was opened by " + caller);
        }
        PendingIntent buyIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Intent screenIntent = shadowOf(buyIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(MarketPurchaseActivity.class, screenIntent).create().get();
        ShadowActivity shadowScreen = shadowOf(screen);
        shadowOf(caller).internalCallDispatchActivityResult(null, request.requestCode, shadowScreen.getResultCode(), shadowScreen.getResultIntent());
    }

    /**
     * The purchase data JSON the market returns for a purchase.
     */
    static String purchaseData(String packageName, String sku, String developerPayload) {
        try {
            return new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
