/*
 * Collects device facts for reporting in two steps. refreshDeviceInfo gathers the advertising id,
 * a density bucket, a screen-size bucket and the app version, and stores them in the
 * SessionManager singleton. getDeviceInfo then builds a DeviceInfoJson from those stored values,
 * plus the live API level, model, manufacturer, pixel size and notification token. getDeviceInfo
 * reports whatever the last refresh saved, so refreshDeviceInfo must have run for those values to
 * be current.
 */
package com.mellevel.yafa.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.mellevel.yafa.app.AppContext;
import com.mellevel.yafa.enums.DensityBucket;
import com.mellevel.yafa.enums.Market;
import com.mellevel.yafa.enums.ScreenSizeBucket;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.output.DeviceInfoJson;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class DeviceInfo {

    public static void refreshDeviceInfo() {
        final SessionManager sessionManager = SessionManager.getInstance();

        // getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread, which
        // is not caught here, so refreshDeviceInfo must run on a background thread; a failed
        // lookup stores a null unique key.
        String advertisingId = getAdvertisingId();

        sessionManager.setDeviceUniqueKey(advertisingId);

        DisplayMetrics displayMetrics =
                AppContext.getContext().getResources().getDisplayMetrics();

        DensityBucket densityEnum;
        // Exact float matches against the standard density scales; any other scale, such as 2.625
        // or 1.33, falls through to unknown.
        if (displayMetrics.density == 0.75f) {
            densityEnum = DensityBucket.ldpi;
        } else if (displayMetrics.density == 1.0f) {
            densityEnum = DensityBucket.mdpi;
        } else if (displayMetrics.density == 1.5f) {
            densityEnum = DensityBucket.hdpi;
        } else if (displayMetrics.density == 2.0f) {
            densityEnum = DensityBucket.xhdpi;
        } else if (displayMetrics.density == 3.0f) {
            densityEnum = DensityBucket.xxhdpi;
        } else if (displayMetrics.density == 4.0f) {
            densityEnum = DensityBucket.xxxhdpi;
        } else {
            densityEnum = DensityBucket.unknown;
        }

        sessionManager.setDeviceDensity(densityEnum);

        ScreenSizeBucket screenSizeEnum;

        // The mask isolates the size bits of screenLayout, and an undefined size yields unknown.
        switch (AppContext.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeEnum = ScreenSizeBucket.large;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeEnum = ScreenSizeBucket.normal;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeEnum = ScreenSizeBucket.small;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSizeEnum = ScreenSizeBucket.xlarge;
                break;
            default:
                screenSizeEnum = ScreenSizeBucket.unknown;
                break;
        }

        sessionManager.setDeviceScreenSize(screenSizeEnum);

        sessionManager.setVersionCode(AppContext.getVersion());
    }

    public static DeviceInfoJson getDeviceInfo() {

        final SessionManager sessionManager = SessionManager.getInstance();

        final DeviceInfoJson deviceInfo = new DeviceInfoJson();
        final Context context = AppContext.getContext();

        if ("myket".equals("cafeBazaar")) {
            deviceInfo.setMarket(Market.CafeBazaar);
        }

        deviceInfo.setMarket(Market.Myket);

        deviceInfo.setApiLevel(Build.VERSION.SDK_INT);

        deviceInfo.setDeviceModel(Build.MODEL);
        deviceInfo.setManufacturer(Build.MANUFACTURER);

        // Pixel size is read live rather than from the session, so it follows the current
        // orientation.
        deviceInfo.setWidth(context.getResources().getDisplayMetrics().widthPixels);
        deviceInfo.setHeight(context.getResources().getDisplayMetrics().heightPixels);

        deviceInfo.setNotificationRegKey(sessionManager.getRegToken());

        deviceInfo.setVersionCode(sessionManager.getVersionCode());

        deviceInfo.setDeviceUniqueKey(sessionManager.getDeviceUniqueKey());

        deviceInfo.setDensityBucket(sessionManager.getDeviceDensity());

        deviceInfo.setScreenSizeBucket(sessionManager.getDeviceScreenSize());

        return deviceInfo;
    }

    /**
     * Returns the Play Services advertising id, or null when Play Services is missing, needs
     * repair, or the lookup fails with an IOException; the stack trace is printed and the error
     * goes no further.
     */
    private static String getAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext());
            return adInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return null;
    }
}
