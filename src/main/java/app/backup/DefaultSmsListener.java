/*
 * Handles a dialog button that asks the system to make this app the default SMS app. It records
 * the request flags and the current default package on MainActivity, then calls requestDefaultSms.
 */
package app.backup;

import android.content.DialogInterface;
import android.provider.Telephony;

import com.solnorel.libresmsbackup.MainActivity;

public final class DefaultSmsListener
        implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean forBackup;

    public DefaultSmsListener(MainActivity activity, boolean forBackup) {
        this.activity = activity;
        this.forBackup = forBackup;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.pendingBackupSmsRole = forBackup;
        activity.restrictedRoleRequest = true;
        // Stays null when the lookup throws, so the activity still gets a value recorded.
        String previousPackage = null;
        try {
            previousPackage = Telephony.Sms.getDefaultSmsPackage(activity);
        }
        catch (Exception ignored) {
        }
        activity.previousPackage = previousPackage;
        // When the request cannot be made, both flags are cleared again and the user is told SMS
        // access is unavailable.
        if (!activity.requestDefaultSms()) {
            activity.pendingBackupSmsRole = false;
            activity.restrictedRoleRequest = false;
            activity.showSmsUnavailable();
        }
    }
}
