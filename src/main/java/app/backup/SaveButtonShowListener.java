/*
 * Attaches positive-button handlers once a dialog is shown, because an AlertDialog's buttons exist
 * only after show. Replacing the button's click listener means that button no longer dismisses the
 * dialog automatically. Type 0 wires a password dialog with two inputs, a follow-up Runnable and a
 * SwitchOffTask. Any other type wires the periodic retention dialog with its daily, weekly and
 * monthly counters and the retention settings.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solnorel.libresmsbackup.MainActivity;

import app.archive.BackupResult;

public final class SaveButtonShowListener implements DialogInterface.OnShowListener {
	public final int type;
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final Object first, second, third, fourth;

	/**
	 * The four objects are untyped, and their meaning depends on type. The casts in onShow must
	 * match the order the caller used, or a ClassCastException follows.
	 */
	public SaveButtonShowListener(MainActivity activity, AlertDialog dialog, Object first, Object second, Object third, Object fourth, int type) {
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
		switch (type) {
			default:
				int[] dailyCounter = (int[]) first;
				int[] weeklyCounter = (int[]) second;
				int[] monthlyCounter = (int[]) third;
				BackupResult settings = (BackupResult) fourth;
				// The handler receives the dialog so it can decide when to close it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogConfirmClickListener(activity, dailyCounter, weeklyCounter, monthlyCounter, settings, dialog));
				break;
			case 0:
				EditText passwordInput = (EditText) first;
				EditText confirmInput = (EditText) second;
				Runnable afterEnabled = (Runnable) third;
				SwitchOffTask switchOffTask = (SwitchOffTask) fourth;
				// The password branch passes its values in a different order from the retention
				// branch, matching a separate DialogConfirmClickListener constructor.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogConfirmClickListener(activity, passwordInput, confirmInput, dialog, afterEnabled, switchOffTask));
				break;
		}
	}
}
