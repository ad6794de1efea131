/*
 * Attaches positive-button handlers once a dialog is shown, because an AlertDialog's buttons exist
 * only after show. Replacing the button's click listener means that button no longer dismisses the
 * dialog automatically. Type 0 wires a password dialog with two inputs, a follow-up Runnable and a
 * SwitchOffTask. Any other type wires a restore dialog with three int arrays and a BackupResult.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solnorel.libresmsbackup.MainActivity;

import app.archive.BackupResult;


public final class DialogShowListener2 implements DialogInterface.OnShowListener {
	public final int type;
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final Object first, second, third, fourth;

	/**
	 * The four objects are untyped, and their meaning depends on type. The casts in onShow must
	 * match the order the caller used, or a ClassCastException follows.
	 */
	public DialogShowListener2(MainActivity activity, AlertDialog dialog, Object first, Object second, Object third, Object fourth, int type) {
		this.type = type;
		this.activity = activity;
		this.dialog = dialog;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		int type = this.type;
		Object obj4 = this.fourth;
		Object obj3 = this.third;
		Object obj2 = this.second;
		Object obj1 = this.first;
		switch (type) {
			default:
				int[] restoredSmsByPerson = (int[]) obj1;
				int[] restoredCallsByNumber = (int[]) obj2;
				int[] restoredMmsByNumber = (int[]) obj3;
				BackupResult preview = (BackupResult) obj4;
				AlertDialog alertDialog = this.dialog;
				// The handler receives the dialog so it can decide when to close it.
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogConfirmClickListener(activity, restoredSmsByPerson, restoredCallsByNumber, restoredMmsByNumber, preview, alertDialog));
				break;
			case 0:
				EditText passwordInput = (EditText) obj1;
				EditText confirmInput = (EditText) obj2;
				Runnable afterEnabled = (Runnable) obj3;
				SwitchOffTask switchOffTask = (SwitchOffTask) obj4;
				AlertDialog alertDialog2 = this.dialog;
				// The password branch passes its values in a different order from the restore
				// branch, matching a separate DialogConfirmClickListener constructor.
				alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogConfirmClickListener(this.activity, passwordInput, confirmInput, alertDialog2, afterEnabled, switchOffTask));
				break;
		}
	}
}
