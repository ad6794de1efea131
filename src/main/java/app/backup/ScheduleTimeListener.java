/*
 * Saves a chosen backup schedule once a time is picked, schedules the next backup, refreshes the
 * screen, and may offer a battery exemption.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class ScheduleTimeListener implements TimePickerDialog.OnTimeSetListener {
    public final MainActivity activity;
    public final int weekday;
    public final int mode;
    public final int monthday;

    public ScheduleTimeListener(MainActivity activity, int mode, int weekday, int monthday) {
        this.activity = activity;
        this.mode = mode;
        this.weekday = weekday;
        this.monthday = monthday;
    }

    @Override
    public void onTimeSet(TimePicker picker, int hour, int minute) {
        // Every schedule field is rewritten in one edit with enabled set true, so the weekday and
        // monthday from the constructor replace any earlier values.
        activity.getSharedPreferences("scheduled_backup", MainActivity.MODE_PRIVATE)
                .edit().putBoolean("enabled", true).putInt("mode", mode).putInt("hour", hour)
                .putInt("minute", minute).putInt("weekday", weekday).putInt("monthday", monthday)
                .apply();
        BackupScheduler.scheduleNextBackup(activity);
        activity.refreshFolderLabel();
        activity.refreshBatteryBanner();
        // The battery prompt appears only when the activity reports that an exemption is needed;
        // its allow button goes to DialogClickListener option 6, which requests it.
        if (!activity.needsBatteryExemption()) return;

        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.battery_nudge_title))
                .setMessage(activity.getString(R.string.battery_nudge_message))
                .setNegativeButton(activity.getString(R.string.battery_action_later), null)
                .setPositiveButton(activity.getString(R.string.battery_action_allow), new DialogClickListener(activity, 6)).show();
    }
}
