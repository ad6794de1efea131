/*
 * Reports a failed manual backup on the main screen. It hides the progress view, sets a failure
 * status stamped with the formatted time, shows a long Toast and lets the activity offer to switch
 * back. It touches views and shows a Toast, so it has to run on the UI thread.
 */
package app.backup;

import android.widget.Toast;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class BackupFailureRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final long timestamp;

    public BackupFailureRunnable(MainActivity activity, String message, long timestamp) {
        this.activity = activity;
        this.message = message;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        activity.showProgress(message, false);

        // The message serves as the error detail: it appears in the status line after the
        // manual-backup label and again in the Toast.
        activity.setStatus(
                activity.getString(
                        R.string.status_backup_failed,
                        MainActivity.formatDateTime(timestamp)),
                activity.getString(
                        R.string.status_detail_error,
                        activity.getString(R.string.status_manual_backup),
                        message));

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        activity.showSwitchBackIfNeeded();
    }
}
