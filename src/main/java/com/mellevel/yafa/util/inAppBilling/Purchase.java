package com.mellevel.yafa.util.inAppBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the market reports it, read from its signed purchase data.
 */
public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;

    /**
     * Reads the market's purchase data JSON; IabHelper checks its signature before making one.
     */
    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * The payload the app passed to launchPurchaseFlow, returned by the market.
     */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
