/*
 * Runs when the retention dialog appears and replaces its positive button's handler with a
 * SimpleRetentionApplyListener. This has to wait until show, because AlertDialog buttons are only
 * created then. A handler set directly on the button also stops the automatic dismiss, so the
 * dialog closes only when the apply step dismisses it.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.archive.BackupResult;

import com.solnorel.libresmsbackup.MainActivity;


public final class RetentionDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int[] keepCounter;
    public final int[] dailyCounter;
    public final BackupResult settings;

    public RetentionDialogShowListener(AlertDialog dialog, BackupResult settings, MainActivity activity,
                                int[] keepCounter, int[] dailyCounter) {
        this.activity = activity;
        this.dialog = dialog;
        this.keepCounter = keepCounter;
        this.dailyCounter = dailyCounter;
        this.settings = settings;
    }

    @Override
    public final void onShow(DialogInterface d) {
        // keepCounter and dailyCounter are passed on as the values array and the index holder, in
        // that order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new SimpleRetentionApplyListener(dialog, settings, activity, keepCounter, dailyCounter));
    }
}
