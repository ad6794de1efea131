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
    public final int[] presetValues;
    public final int[] selectedIndex;
    public final BackupResult settings;

    public RetentionDialogShowListener(AlertDialog dialog, BackupResult settings, MainActivity activity,
                                int[] presetValues, int[] selectedIndex) {
        this.activity = activity;
        this.dialog = dialog;
        this.presetValues = presetValues;
        this.selectedIndex = selectedIndex;
        this.settings = settings;
    }

    @Override
    public final void onShow(DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new SimpleRetentionApplyListener(dialog, settings, activity, presetValues, selectedIndex));
    }
}
