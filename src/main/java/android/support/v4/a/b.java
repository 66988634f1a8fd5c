package android.support.v4.a;

import android.app.Activity;

/**
 * Permission requests on API 23 and later.
 */
class b {

    /** Asks the platform; the answer reaches the activity's onRequestPermissionsResult. */
    static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
