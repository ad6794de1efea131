/*
 * Dialog button handler for the default-SMS-role step of a restore. Kinds 0 and 1, and any kind
 * above 2, abandon the restore through clearRestore. Kind 2 records the current default SMS
 * package, claims the session, marks it as waiting and asks the system to make this app the
 * default.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Telephony;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class RestoreRoleDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final RestoreSession session;

    public RestoreRoleDialogListener(MainActivity activity, RestoreSession session, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                activity.clearRestore(session);
                return;
            }

            case 1: {
                activity.clearRestore(session);
                return;
            }

            case 2: {
                String previous;
                SharedPreferences roleState = activity.getSharedPreferences("restore_sms_role", Context.MODE_PRIVATE);
                // Any exception from getDefaultSmsPackage becomes a null previous package instead
                // of aborting the restore.
                try {
                    previous = Telephony.Sms.getDefaultSmsPackage(activity);
                } catch (Exception e) {
                    previous = null;
                }
                // If claimActive refuses, the restore ends with the generic error before any role
                // request is made.
                if (!session.claimActive(roleState, previous)) {
                    session.finish(R.string.error_generic);
                    return;
                }
                // State 8 is set and rendered before requestDefaultSms, so the screen already
                // shows the pending request.
                session.state = 8;
                activity.renderRestoreState();
                if (!activity.requestDefaultSms()) {
                    // The request could not be started. If the app is still not the default, the
                    // saved role record is wiped; if it already holds the role, the record is
                    // kept. Either way the session ends with the unavailable message.
                    if (!activity.isDefaultSmsApp()) {
                        activity.getSharedPreferences("restore_sms_role", Context.MODE_PRIVATE).edit().clear().apply();
                    }
                    session.finish(R.string.restore_default_sms_unavailable_message);
                }
                return;
            }

            default: {
                activity.clearRestore(session);
            }
        }
    }
}
