/*
 * Carries a completed purchase: device id, purchase token, developer payload, timestamp, item SKU,
 * price as text, and market, each set through its own setter with no getters.
 */
package com.mellevel.yafa.jsonModel.output;

import com.mellevel.yafa.enums.Market;

public class PurchaseInfo {
    private String DeviceId;
    private String PurchaseToken;
    private String PurchaseDeveloperPayload;
    /**
     * Held as a long with no unit fixed here; the price below stays as the text it was given.
     */
    private long Timestamp;
    private String Sku;
    private String Price;
    private Market Market;

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public void setPurchaseToken(String purchaseToken) {
        PurchaseToken = purchaseToken;
    }

    public void setPurchaseDeveloperPayload(String purchaseDeveloperPayload) {
        PurchaseDeveloperPayload = purchaseDeveloperPayload;
    }

    public void setTimestamp(long timestamp) {
        Timestamp = timestamp;
    }

    public void setSku(String sku) {
        Sku = sku;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public void setMarket(com.mellevel.yafa.enums.Market market) {
        Market = market;
    }
}
