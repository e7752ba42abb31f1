/*
 * Parses one product-listing JSON string in the constructor into the product id, type, price,
 * title and description, and keeps the raw string so that toString can show it.
 */
package com.mellevel.yafa.util.inAppBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    private final String itemType;
    private final String rawJson;
    private String sku;
    /**
     * Read from the JSON "type" key. It is separate from itemType, which comes from the caller or
     * the one-argument default.
     */
    private String type;
    private String price;
    private String title;
    private String description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        rawJson = jsonSkuDetails;
        // Malformed JSON throws JSONException here, before any field is set.
        JSONObject o = new JSONObject(rawJson);
        // optString returns an empty string for a missing key, so the getters never return null
        // for an absent field.
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + rawJson;
    }
}
