/*
 * Stands in for the billing service of the Myket market app (package ir.mservices.market): the
 * service the app binds with the action ir.mservices.market.InAppBillingService.BIND. It answers
 * as the market does for a user who has not paid, or, once StandInMarket.setPaid(true), as for one
 * who has, but without the market's signing key, so its purchases never verify.
 */
package market;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * The market's in-app billing service: billing supported, the owned items, and buy intents that
 * open the market's purchase screen (MarketPurchaseActivity).
 */
public class MarketBillingService extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent screen = new Intent()
                    .setClassName(StandInMarket.PACKAGE, MarketPurchaseActivity.class.getName())
                    .putExtra(MarketPurchaseActivity.EXTRA_PACKAGE_NAME, packageName)
                    .putExtra(MarketPurchaseActivity.EXTRA_SKU, sku)
                    .putExtra(MarketPurchaseActivity.EXTRA_DEVELOPER_PAYLOAD, developerPayload);
            PendingIntent buyIntent = PendingIntent.getActivity(MarketBillingService.this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", buyIntent);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if (StandInMarket.isPaid()) {
                skus.add(StandInMarket.SKU);
                data.add(StandInMarket.purchaseData(packageName, StandInMarket.SKU, ""));
                signatures.add(StandInMarket.UNSIGNED);
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
