/*
 * Turns the encryption switch and setting off when the password prompt came from the switch, and
 * does nothing otherwise.
 */
package app.backup;

import com.solnorel.libresmsbackup.MainActivity;

public final class SwitchOffTask implements Runnable {
    public final MainActivity activity;
    public final boolean fromSwitch;

    public SwitchOffTask(MainActivity activity, boolean fromSwitch) {
        this.activity = activity;
        this.fromSwitch = fromSwitch;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (fromSwitch) {
            // The switch is flipped with ignoreSwitchChange raised, as in DialogClickListener
            // option 7, and the saved setting is updated after it.
            a.ignoreSwitchChange = true;
            a.encryptionSwitch.setChecked(false);
            a.ignoreSwitchChange = false;
            BackupSettings.setEncryptionEnabled(a, false);
        }
    }
}
