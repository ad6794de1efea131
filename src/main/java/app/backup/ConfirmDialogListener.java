/*
 * Shared dialog button listener whose target type depends on the action. Actions 0 and 1 expect an
 * AboutActivity and send an issue report without or with diagnostics; any other action expects a
 * SwitchOffTask and runs it.
 */
package app.backup;

import android.content.DialogInterface;

import com.solnorel.libresmsbackup.AboutActivity;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Cast for each action in onClick; a target of the wrong type for its action throws
     * ClassCastException on click.
     */
    public final Object target;

    public ConfirmDialogListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                ((AboutActivity) target).sendReport(false);
                break;

            case 1:
                ((AboutActivity) target).sendReport(true);
                break;

            default:
                ((SwitchOffTask) target).run();
        }
    }
}
