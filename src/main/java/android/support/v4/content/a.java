package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Helper methods for checking permissions.
 */
public class a {

    /**
     * Returns PackageManager.PERMISSION_GRANTED when this process holds the permission, otherwise
     * PackageManager.PERMISSION_DENIED.
     */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
