/*
 * When a dialog is shown, replaces its positive button's listener with a ClickAction, so the click
 * is handled without the dialog's automatic dismiss. Kind 0 passes a RestoreSession to ClickAction
 * kind 1. Any other kind passes an EditText to ClickAction kind 0. The target must match the kind,
 * or the cast throws ClassCastException.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solnorel.libresmsbackup.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Object target;

    public DialogShowListener(MainActivity activity, AlertDialog dialog, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.target = target;
    }

    @Override
    public final void onShow(DialogInterface dlg) {
        switch (kind) {
            case 0: {
                RestoreSession session = (RestoreSession) target;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickAction(activity, session, 1));
                return;
            }

            default: {
                EditText editText = (EditText) target;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickAction(activity, editText, 0));
            }
        }
    }
}
