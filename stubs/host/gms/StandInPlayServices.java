/*
 * Stands in for Google Play services (com.google.android.gms) and the Play Store (com.android.vending)
 * being installed on the phone, as play-services-basement 16.0.1 checks them before a GoogleApiClient
 * connects: both present, enabled, signed alike, Play services at the version the library needs.
 * They hold no Google signing key, so they carry the certificate the library itself holds to check
 * them. Installs SignInService and lets bindService reach it. A phone without Play services =
 * install not called. Only the sign-in service is there: AdvertisingIdClient, which binds Play
 * services' advertising-id service once it finds Play services, gets no binder, so install after
 * the device has registered (its first push token).
 */
package gms;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the stand-in Play services into the app's Robolectric world.
 */
public final class StandInPlayServices {

    /** Play services' package, as GooglePlayServicesUtilLight names it. */
    public static final String PACKAGE = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE;
    /** The action the library binds the sign-in service with. */
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.api.signin.service.START";

    private StandInPlayServices() {
    }

    /**
     * Installs Play services with its sign-in service (found by queryIntentServices with the
     * start action) and the Play Store, and bindService connecting to the service's broker. Call
     * before the activity that builds a GoogleApiClient is created.
     */
    public static void install(Application app) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        Signature signature = new Signature(libraryCertificate());
        packageManager.installPackage(packageInfo(PACKAGE, signature));
        packageManager.installPackage(packageInfo(GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE, signature));

        ComponentName signIn = new ComponentName(PACKAGE, SignInService.class.getName());
        packageManager.addServiceIfNotPresent(signIn);
        packageManager.addIntentFilterForService(signIn, new IntentFilter(SIGN_IN_ACTION));

        Intent bind = new Intent(SIGN_IN_ACTION).setPackage(PACKAGE);
        IBinder binder = Robolectric.buildService(SignInService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, signIn, binder);
    }

    /** An enabled package at the Play services version the library requires, with one signature. */
    private static PackageInfo packageInfo(String packageName, Signature signature) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        packageInfo.signatures = new Signature[] {signature};
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.enabled = true;
        return packageInfo;
    }

    /**
     * The first of the certificates play-services-basement checks Play services' signature against
     * (GoogleSignatureVerifier, through its class zzh's list of certificate data).
     */
    private static byte[] libraryCertificate() {
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
            certificates.setAccessible(true);
            Object first = ((Object[]) certificates.get(null))[0];
            return ObjectWrapper.unwrap(((com.google.android.gms.common.internal.zzi) first).zzb());
        } catch (ReflectiveOperationException | android.os.RemoteException e) {
            throw new IllegalStateException("play-services-basement 16.0.1's certificate list not found", e);
        }
    }
}
