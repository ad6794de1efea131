/*
 * Cancel handler for restore dialogs. Whatever kind it is built with, cancelling by back press or
 * outside touch always calls activity.clearRestore for the stored session. All three branches do
 * the same, so kind only tells instances apart and never changes the outcome.
 */
package app.backup;

import android.content.DialogInterface;

import com.solnorel.libresmsbackup.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final MainActivity activity;
    public final RestoreSession session;

    public DialogCancelListener(MainActivity activity, RestoreSession session, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                activity.clearRestore(session);
                return;
            }

            case 1: {
                activity.clearRestore(session);
                return;
            }

            default: {
                activity.clearRestore(session);
            }
        }
    }
}
