/*
 * Stand-in for android.support.v13.app.FragmentCompat of the support-v13 library (not served by
 * any registry): the runtime-permission calls for android.app.Fragment, handed on to the
 * framework's own methods from API 23. Below it permissions are granted at install, so there is
 * no rationale to show and nothing to request.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.os.Build;

/**
 * Runtime-permission helpers for framework fragments.
 */
public class FragmentCompat {

    private FragmentCompat() {
    }

    /**
     * Whether an explanation should be shown before asking for the permission.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        if (Build.VERSION.SDK_INT >= 23)
            return fragment.shouldShowRequestPermissionRationale(permission);
        return false;
    }

    /**
     * Asks for the permissions; the answer comes to the fragment's onRequestPermissionsResult.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23)
            fragment.requestPermissions(permissions, requestCode);
    }
}
