// Stand-in for the support library's ActivityCompat: hands on to the platform permission calls.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * No platform-level check, unlike the library, which falls back on runtimes without runtime
     * permissions.
     */
    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
