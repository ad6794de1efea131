/*
 * Saves the simple retention choice. The keep count is the entry of values picked by
 * indexHolder[0], and the daily, weekly and monthly counts are copied unchanged from settings. All
 * four go into the scheduled_backup preferences with retention_mode set to simple. The summary
 * label is then refreshed and the dialog closed.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import app.archive.BackupResult;

import com.solnorel.libresmsbackup.MainActivity;

public final class SimpleRetentionApplyListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int[] values;
    public final int[] indexHolder;
    public final BackupResult settings;
    public final AlertDialog dialog;

    public SimpleRetentionApplyListener(AlertDialog dialog, BackupResult settings, MainActivity activity,
                                 int[] values, int[] indexHolder) {
        this.activity = activity;
        this.values = values;
        this.indexHolder = indexHolder;
        this.settings = settings;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // indexHolder[0] must be a valid index into values. For example, values {3,5,10} with
        // index 1 saves keep 5.
        int simpleKeep = values[indexHolder[0]];
        int simpleDaily = settings.dailyCount;
        int simpleWeekly = settings.weeklyCount;
        int simpleMonthly = settings.monthlyCount;
        // The clamps ensure at least one kept backup and no negative counts: a keep of 0 is stored
        // as 1, and a daily of -2 is stored as 0.
        int[] counts = {
                Math.max(1, simpleKeep), Math.max(0, simpleDaily),
                Math.max(0, simpleWeekly), Math.max(0, simpleMonthly)};
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values, so the summary built just after reads them.
        activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).edit()
                .putString("retention_mode", "simple")
                .putInt("retention_keep", counts[0])
                .putInt("retention_daily", counts[1])
                .putInt("retention_weekly", counts[2])
                .putInt("retention_monthly", counts[3])
                .apply();
        // When retentionView is null, only the preferences change and the dialog still closes.
        if (activity.retentionView != null) {
            activity.retentionView.setText(MainActivity.retentionSummary(activity));
        }
        dialog.dismiss();
    }
}
