/*
 * Passes index + 1 to the activity's waitForRestrictedRole, so index 2 passes 3; the instance
 * itself never changes.
 */
package app.backup;

import com.solnorel.libresmsbackup.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;

    public MainActivityRunnable(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        int nextIndex = this.index + 1;
        this.activity.waitForRestrictedRole(nextIndex);
    }
}
