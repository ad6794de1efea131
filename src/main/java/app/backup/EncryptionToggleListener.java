/*
 * A single check-change listener serving three switches, chosen by kind. Kinds 0 and 1 copy the
 * checked state into the restoreCalls or restoreMessages flag of a RestoreSession. Any other kind treats
 * target as MainActivity and drives the encryption setting. Turning it on enables encryption
 * immediately if a password exists, otherwise it opens the password prompt. Turning it off only
 * opens a confirmation dialog.
 */
package app.backup;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class EncryptionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public EncryptionToggleListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0: {
                RestoreSession session = (RestoreSession) target;
                session.restoreCalls = isChecked;
                return;
            }

            case 1: {
                RestoreSession session = (RestoreSession) target;
                session.restoreMessages = isChecked;
                return;
            }

            default: {
                MainActivity activity = (MainActivity) target;
                // While the activity's ignoreSwitchChange flag is set, switch changes are dropped
                // here. Code that flips the switch itself therefore starts no prompt or dialog.
                if (activity.ignoreSwitchChange) return;
                if (isChecked) {
                    if (BackupSettings.hasEncryptionPassword(activity)) {
                        BackupSettings.setEncryptionEnabled(activity, true);
                    } else {
                        // Without a saved password, the prompt opens with CallbackRunner(0) as its
                        // callback. The encryption flag is not set in this method on this path.
                        activity.askPassword(new CallbackRunner(0), true);
                    }
                } else {
                    // Disabling is not done here. DialogClickListener kind 7 on the negative
                    // button, kind 8 on the positive button and EncryptionCancelListener kind 1 on
                    // cancel decide what happens for each outcome.
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.encryption_disable_title))
                            .setMessage(activity.getString(R.string.encryption_disable_message))
                            .setNegativeButton(activity.getString(R.string.action_cancel), new DialogClickListener(activity, 7))
                            .setPositiveButton(activity.getString(R.string.encryption_disable_action), new DialogClickListener(activity, 8))
                            .setOnCancelListener(new EncryptionCancelListener(activity, 1))
                            .show();
                }
            }
        }
    }
}
