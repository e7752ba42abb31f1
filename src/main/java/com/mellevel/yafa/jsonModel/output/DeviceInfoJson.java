/*
 * Collects a device's description as settable fields: app version code, screen width and height,
 * API level, maker and model, size and density buckets, unique key, notification registration key,
 * purchase token and payload, and market. Most fields have a matching getter so other code can
 * read back what was stored; market has a setter only.
 */
package com.mellevel.yafa.jsonModel.output;

import com.mellevel.yafa.enums.DensityBucket;
import com.mellevel.yafa.enums.Market;
import com.mellevel.yafa.enums.ScreenSizeBucket;

public class DeviceInfoJson {
    /**
     * The int fields read 0 and the String fields read null until their setters run.
     */
    private int VersionCode;
    private int Width;
    private int Height;
    private int PurchaseToken;
    private int PurchaseDeveloperPayload;
    private String DeviceUniqueKey;
    private String NotificationRegKey;
    private int ApiLevel;
    private String Manufacturer;
    private String DeviceModel;
    /**
     * The field names ScreenSizeBucket and DensityBucket match their enum type names, and the
     * getters below write these types with their full package name.
     */
    private ScreenSizeBucket ScreenSizeBucket;
    private DensityBucket DensityBucket;
    /**
     * This is the only field named in lower case; it is written through setMarket and has no
     * getter.
     */
    private Market market;

    public void setNotificationRegKey(String notificationRegKey) {
        NotificationRegKey = notificationRegKey;
    }

    public void setApiLevel(int apiLevel) {
        ApiLevel = apiLevel;
    }

    public void setManufacturer(String manufacturer) {
        Manufacturer = manufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        DeviceModel = deviceModel;
    }

    public void setScreenSizeBucket(ScreenSizeBucket screenSizeBucket) {
        ScreenSizeBucket = screenSizeBucket;
    }

    public void setDensityBucket(DensityBucket densityBucket) {
        DensityBucket = densityBucket;
    }

    public void setVersionCode(int versionCode) {
        VersionCode = versionCode;
    }

    public void setDeviceUniqueKey(String deviceUniqueKey) {
        DeviceUniqueKey = deviceUniqueKey;
    }

    public void setWidth(int width) {
        Width = width;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public String getNotificationRegKey() {
        return NotificationRegKey;
    }

    public String getDeviceUniqueKey() {
        return DeviceUniqueKey;
    }

    public com.mellevel.yafa.enums.ScreenSizeBucket getScreenSizeBucket() {
        return ScreenSizeBucket;
    }

    public int getApiLevel() {
        return ApiLevel;
    }

    public String getManufacturer() {
        return Manufacturer;
    }

    public String getDeviceModel() {
        return DeviceModel;
    }

    public int getWidth() {
        return Width;
    }

    public int getHeight() {
        return Height;
    }

    public com.mellevel.yafa.enums.DensityBucket getDensityBucket() {
        return DensityBucket;
    }

    public int getVersionCode() {
        return VersionCode;
    }

    public int getPurchaseToken() {
        return PurchaseToken;
    }

    public void setPurchaseToken(int purchaseToken) {
        PurchaseToken = purchaseToken;
    }

    public int getPurchaseDeveloperPayload() {
        return PurchaseDeveloperPayload;
    }

    public void setPurchaseDeveloperPayload(int purchaseDeveloperPayload) {
        PurchaseDeveloperPayload = purchaseDeveloperPayload;
    }

    public void setMarket(Market market) {
        this.market = market;
    }
}
