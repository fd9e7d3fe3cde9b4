// Stand-in for the old support library's PermissionChecker: asks the context whether a permission is granted.
package android.support.v4.content;

import android.content.Context;

public final class PermissionChecker {

    private PermissionChecker() {
    }

    /**
     * Skips the real app-op check.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
