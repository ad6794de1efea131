/*
 * Thin static wrappers around RoleManager for the SMS role and one AppOpsManager check; all of
 * these platform calls need API level 29 or later.
 */
package app.backup;

import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.Intent;

public abstract class SmsRoleUtils {

    public static boolean isSmsRoleAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable(RoleManager.ROLE_SMS);
    }

    public static boolean isSmsRoleHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_SMS);
    }

    public static Intent createSmsRoleIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
    }

    public static int checkReadRestrictedOp(AppOpsManager appOps, int uid,
            String packageName) {
        // Returns the app-op mode for this uid and package instead of throwing when the op is
        // denied.
        return appOps.unsafeCheckOpNoThrow("android:read_restricted_messages", uid,
                packageName);
    }
}
