package android.support.v4.a;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Helper methods for requesting permissions.
 */
public class a extends android.support.v4.content.a {

    /**
     * Callback interface for permission requests.
     */
    public interface a_2 {
        /**
         * Called once per request with the same permissions array and a result array of equal
         * length.
         */
        void a(int requestCode,
               String[] permissions, int[] grantResults);
    }

    /**
     * Requests the given permissions. From API 23 the request goes to the platform;
     * below that, an activity implementing {@link a_2} is told the current grant
     * state of each permission on the main thread.
     *
     * @param activity    The target activity.
     * @param permissions The requested permissions.
     * @param requestCode The request code handed back to the callback.
     */
    public static void a(final Activity activity, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            android.support.v4.a.b.a(activity, permissions, requestCode);
        } else if (activity instanceof a_2) {
            // Posting to the main looper means the callback always runs on the main thread, and
            // only after this method has returned, even when called from the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Results are filled by position, so grantResults[i] answers permissions[i].
                    // An empty request still produces a callback, with empty arrays.
                    final int[] grantResults = new int[permissions.length];

                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = activity.getPackageName();

                    // The arrays are captured by reference, so any change the caller makes before
                    // the post runs is what gets checked.
                    final int permissionCount = permissions.length;
                    for (int i = 0; i < permissionCount; i++) {
                        grantResults[i] = packageManager.checkPermission(
                                permissions[i], packageName);
                    }

                    ((a_2) activity).a(
                            requestCode, permissions, grantResults);
                }
            });
        }
    }
}
