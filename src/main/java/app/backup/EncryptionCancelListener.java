/*
 * Handles cancelling a dialog according to type. Type 0 runs the given SwitchOffTask. Any other
 * type casts the target to MainActivity and turns its encryption switch back on.
 */
package app.backup;

import android.content.DialogInterface;

import com.solnorel.libresmsbackup.MainActivity;

public final class EncryptionCancelListener implements DialogInterface.OnCancelListener {
	public final int type;
	public final Object target;

	public EncryptionCancelListener(Object target, int type) {
		this.type = type;
		this.target = target;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		switch (type) {
			default:
				MainActivity mainActivity = (MainActivity) target;
				// The flag is raised only around the programmatic setChecked and lowered right
				// after, so it is off again once this returns.
				mainActivity.ignoreSwitchChange = true;
				mainActivity.encryptionSwitch.setChecked(true);
				mainActivity.ignoreSwitchChange = false;
				break;
			case 0:
				SwitchOffTask switchOffTask = (SwitchOffTask) target;
				switchOffTask.run();
				break;
		}
	}
}
