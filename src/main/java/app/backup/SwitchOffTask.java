/*
 * Turns the encryption switch and setting off when enable is true, and does nothing otherwise.
 */
package app.backup;

import com.solnorel.libresmsbackup.MainActivity;

public final class SwitchOffTask implements Runnable {
    public final MainActivity activity;
    public final boolean enable;

    public SwitchOffTask(MainActivity activity, boolean enable) {
        this.activity = activity;
        this.enable = enable;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (enable) {
            // The switch is flipped with ignoreSwitchChange raised, as in DialogClickListener
            // option 7, and the saved setting is updated after it.
            a.ignoreSwitchChange = true;
            a.encryptionSwitch.setChecked(false);
            a.ignoreSwitchChange = false;
            BackupSettings.setEncryptionEnabled(a, false);
        }
    }
}
