package com.mellevel.yafa.util.inAppBilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.mellevel.yafa.BuildConfig;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the market's in-app billing service (billing API version 3): binds it, asks whether
 * billing is supported, asks for the owned items and launches the market's purchase screen. Every
 * purchase the market reports is checked against the app's public key; one whose signature does
 * not verify is not owned. Listeners are called on the main thread.
 */
public class IabHelper {

    // Response codes of the market
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own error codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the market's bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String TAG = "IabHelper";

    private final Context context;
    private final String signatureBase64;

    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    private boolean setupDone = false;
    private boolean disposed = false;

    // The purchase waiting for the market's screen to return
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Called when setup finishes, with success only if the market is bound and supports billing.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called when an inventory query finishes; the inventory is null on failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Called when a purchase flow ends; the purchase is null unless the result is a success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * @param ctx              any context of the app; the helper keeps the application context
     * @param base64PublicKey  the app's public key from the market, base64 X.509, that signs purchases
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    /**
     * Binds the market's billing service and asks whether billing is supported. Without the market
     * on the phone the listener gets a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) return;
                final IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(binder);
                service = billingService;
                final String packageName = context.getPackageName();
                new IabTask() {
                    @Override
                    protected IabResult doInBackground(Void... params) {
                        try {
                            int response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                            if (response != BILLING_RESPONSE_RESULT_OK) {
                                return new IabResult(response, "Billing is not supported by the market.");
                            }
                            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                        } catch (RemoteException e) {
                            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                        }
                    }

                    @Override
                    protected void onFinished(IabResult result) {
                        setupDone = result.isSuccess();
                        listener.onIabSetupFinished(result);
                    }
                }.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                setupDone = false;
            }
        };

        Intent serviceIntent = new Intent(BuildConfig.MARKET_PAYMENT_INTENT_ID + ".InAppBillingService.BIND");
        serviceIntent.setPackage(BuildConfig.MARKET_APPLICATION_ID);
        boolean bound = !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            serviceConnection = null;
            // Told in a later turn of the main thread, as the other results are.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (disposed) return;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                }
            });
        }
    }

    /**
     * Asks the market for the owned items in the background and gives them to the listener on the
     * main thread. Only owned purchases are asked for: querySkuDetails and moreSkus would ask for
     * the listing details of skus, which the app does not read.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        new IabTask() {
            private Inventory inventory;

            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    inventory = queryPurchases();
                    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    return e.result;
                }
            }

            @Override
            protected void onFinished(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        }.execute();
    }

    /**
     * Asks the market for a buy intent and opens its purchase screen for the result; the caller
     * must pass its onActivityResult to handleActivityResult, which calls the listener.
     *
     * @param payload developer payload, returned by the market in the purchase
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        if (!setupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Takes the result of the market's purchase screen. Returns false if the result is not for the
     * purchase in progress; otherwise calls the purchase listener and returns true. The purchase
     * succeeds only if the market returned it signed by the app's key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        int response = getResponseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }

        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null purchase data or signature in purchase result."), null);
            return true;
        }
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
        return true;
    }

    /**
     * Unbinds the market's service; no listener is called afterwards.
     */
    public void dispose() {
        disposed = true;
        setupDone = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * Asks the market for the owned in-app items; runs off the main thread.
     */
    private Inventory queryPurchases() throws IabException {
        IInAppBillingService billingService = service;
        if (billingService == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
        Bundle ownedItems;
        try {
            ownedItems = billingService.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items.", e);
        }
        int response = getResponseCode(ownedItems.get(RESPONSE_CODE));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error querying owned items.");
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad owned items response.");
        }

        Inventory inventory = new Inventory();
        for (int i = 0; i < purchaseDataList.size(); i++) {
            String purchaseData = purchaseDataList.get(i);
            if (!verifyPurchase(purchaseData, signatureList.get(i))) {
                Log.w(TAG, "Purchase signature verification failed; the item is not owned.");
                continue;
            }
            try {
                inventory.addPurchase(new Purchase(purchaseData));
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", e);
            }
        }
        return inventory;
    }

    /**
     * True only if the signature is the market's SHA1withRSA signature of the purchase data under
     * the app's public key.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes(Charset.forName("UTF-8")));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // A key or signature that is not valid base64 or not an RSA key verifies nothing.
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * The market's response code; a missing one means OK.
     */
    private static int getResponseCode(Object code) {
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * A result worked out off the main thread and given back on it, unless the helper was disposed.
     */
    private abstract class IabTask extends AsyncTask<Void, Void, IabResult> {
        @Override
        protected void onPostExecute(IabResult result) {
            if (!disposed) onFinished(result);
        }

        protected abstract void onFinished(IabResult result);
    }
}
