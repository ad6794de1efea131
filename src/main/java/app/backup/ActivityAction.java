/*
 * Defers one MainActivity call, or ends a restore session with an error, chosen by kind, so the
 * action can be posted to a handler.
 */
package app.backup;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class ActivityAction implements Runnable {
    /**
     * 0 runs a backup, 1 shows the default-SMS dialog with false, 2 starts schedule setup, 3
     * renders and 4 polls restore state, 5 checks switch-back; other values treat target as a
     * RestoreSession.
     */
    public final int kind;
    /**
     * Its type must match kind, or run throws ClassCastException.
     */
    public final Object target;

    public ActivityAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                activity.runBackup();
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.showDefaultSmsDialog(false);
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                activity.startScheduleSetup();
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                activity.renderRestoreState();
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                activity.pollRestoreState();
                break;
            }
            case 5: {
                MainActivity activity = (MainActivity) target;
                activity.checkSwitchBack();
                break;
            }
            default: {
                RestoreSession session = (RestoreSession) target;
                // Posted by RestoreTask when a restore throws.
                session.finish(R.string.error_generic);
                break;
            }
        }
    }
}
