/*
 * Positive-button handler for three backup-option dialogs, chosen by kind. Kind 0 requests the
 * given permissions with request code 15, and kinds above 1 open the time picker. Kind 1 saves the
 * SMS, calls and restricted-messages choices and keeps the schedule consistent: including
 * restricted messages pauses it, while excluding them revives a paused schedule and clears the
 * saved SMS-role record. It then refreshes the labels, reports a paused or restored schedule, and
 * posts a follow-up when the app is not the default SMS app.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.NumberPicker;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class RestrictedOptionsConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public RestrictedOptionsConfirmListener(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                String[] permissions = (String[]) payload;
                // The result comes back through the activity's onRequestPermissionsResult with
                // REQUEST_READ_PERMISSIONS.
                activity.requestPermissions(permissions, MainActivity.REQUEST_READ_PERMISSIONS);
                return;
            }

            case 1: {
                // choices holds the dialog's choices by slot: 0 include SMS, 1 include calls, 2 include
                // restricted messages.
                boolean[] choices = (boolean[]) payload;
                // These three values are read before anything is written, so they describe the
                // state being replaced. The dialog choice further down depends on them.
                boolean scheduledBeforeRestriction = activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getBoolean("enabled", false);
                boolean previousRestrictedEnabled = BackupSettings.includesRestrictedMessages(activity);
                boolean scheduleWasPaused = activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getBoolean("restricted_schedule_paused", false);
                // Restricted messages force SMS on, and the array is changed in place. For
                // example, {false,true,true} is saved as {true,true,true}.
                if (choices[2]) choices[0] = true;
                activity.getSharedPreferences("backup_options", Context.MODE_PRIVATE).edit().putBoolean("include_sms", choices[0]).apply();
                activity.getSharedPreferences("backup_options", Context.MODE_PRIVATE).edit().putBoolean("include_calls", choices[1]).apply();
                activity.getSharedPreferences("backup_options", Context.MODE_PRIVATE).edit().putBoolean("include_restricted_messages", choices[2]).apply();
                if (choices[2]) {
                    // pauseSchedule runs on every confirm that includes restricted messages, even
                    // if they were already included.
                    BackupScheduler.pauseSchedule(activity);
                } else {
                    // Restore the schedule that was paused while restricted messages were included.
                    SharedPreferences schedule = activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE);
                    // Only a schedule paused by that step is revived. The saved mode and time are
                    // copied back, using mode 0, 7:30, weekday 2 and month day 1 for any missing
                    // key. All restricted_paused keys are removed in the same edit.
                    if (schedule.getBoolean("restricted_schedule_paused", false)) {
                        schedule.edit()
                                .putBoolean("enabled", true)
                                .putInt("mode", schedule.getInt("restricted_paused_mode", 0))
                                .putInt("hour", schedule.getInt("restricted_paused_hour", 7))
                                .putInt("minute", schedule.getInt("restricted_paused_minute", 30))
                                .putInt("weekday", schedule.getInt("restricted_paused_weekday", 2))
                                .putInt("monthday", schedule.getInt("restricted_paused_monthday", 1))
                                .remove("restricted_schedule_paused")
                                .remove("restricted_paused_mode")
                                .remove("restricted_paused_hour")
                                .remove("restricted_paused_minute")
                                .remove("restricted_paused_weekday")
                                .remove("restricted_paused_monthday")
                                .apply();
                        // refreshSchedule runs after the edit, so it sees enabled set to true and
                        // the restored time.
                        BackupScheduler.refreshSchedule(activity);
                    }
                }
                // Without restricted messages, showSwitchBackIfNeeded runs first. Only then are
                // changedByUs, previousPackage and the stored restricted_sms_role record reset.
                if (!choices[2]) {
                    activity.showSwitchBackIfNeeded();
                    activity.changedByUs = false;
                    activity.previousPackage = null;
                    activity.getSharedPreferences("restricted_sms_role", Context.MODE_PRIVATE).edit().clear().apply();
                }
                // Labels are refreshed after all option and schedule writes, so they show the
                // saved state.
                if (activity.scopeView != null) activity.scopeView.setText(activity.scopeSummary());
                activity.refreshFolderLabel();
                // Disabled is reported when restricted messages are now included and a schedule
                // was enabled before. Restored needs restricted messages included before, the
                // schedule marked as paused, and the schedule enabled after the revival above. The
                // two cases need opposite values of choices[2], so at most one dialog appears.
                boolean restrictedScheduleDisabled = choices[2] && scheduledBeforeRestriction;
                boolean restrictedScheduleRestored = !choices[2] && previousRestrictedEnabled && scheduleWasPaused && activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getBoolean("enabled", false);
                if (restrictedScheduleDisabled) {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.restricted_schedule_disabled_title))
                            .setMessage(activity.getString(R.string.restricted_schedule_disabled_message))
                            .setPositiveButton(activity.getString(R.string.action_continue), null)
                            .show();
                } else if (restrictedScheduleRestored) {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.restricted_schedule_restored_title))
                            .setMessage(activity.getString(R.string.restricted_schedule_restored_message))
                            .setPositiveButton(activity.getString(R.string.action_continue), null)
                            .show();
                }
                // The default-SMS check and the ActivityAction kind 1 post apply only when
                // restricted messages are included. Posting to the main looper runs the action
                // after this click callback returns.
                if (choices[2]) {
                    boolean defaultSms = activity.isDefaultSmsApp();
                    if (!defaultSms) {
                        new Handler(Looper.getMainLooper()).post(new ActivityAction(activity, 1));
                    }
                }
                return;
            }

            default: {
                NumberPicker picker = (NumberPicker) payload;
                // In the default branch, payload must be a NumberPicker, and its current value is
                // handed to showTimePicker.
                activity.showTimePicker(3, 1, picker.getValue());
            }
        }
    }
}
