/*
 * One click handler shared by many dialogs of the main screen, with the option code choosing what
 * a click does. Most codes forward to a MainActivity method. Others write display or schedule
 * preferences and recreate the activity, or build a follow-up dialog that is itself wired to
 * another instance of this class. The meaning of which, a list index or a button, depends on the
 * option.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

import java.text.DateFormatSymbols;
import java.util.Locale;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value without its own case falls to the
     * schedule-frequency branch.
     */
    public final int option;
    
    public final MainActivity activity;
    /**
     * Used for the language list: the array is not stored and option is fixed at 12, so which must
     * be a valid index into BackupSettings.LANGUAGE_CODES.
     */
    public DialogClickListener(MainActivity activity, String[] languages) {
        this.option = 12;
        this.activity = activity;
    }

    public DialogClickListener(MainActivity activity, int option) {
        this.option = option;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (option) {
            case 0: {
                activity.runBackup();
                break;
            }
            case 1: {
                // Nothing happens while a restore session is registered as active.
                if (!RestoreSession.isActive()) {
                    // the settings screen is tried a second time before giving up
                    try {
                        // REQUEST_DEFAULT_APPS identifies the result in the activity; the flag is set
                        // only after the launch call returns without throwing.
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), MainActivity.REQUEST_DEFAULT_APPS);
                        activity.defaultAppsRequested = true;
                    } catch (Exception e) {
                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                                    MainActivity.REQUEST_DEFAULT_APPS);
                            activity.defaultAppsRequested = true;
                        } catch (Exception e1) {
                            // Reached only when both launch attempts throw.
                            activity.onDefaultAppsUnavailable();
                        }
                    }
                }
                break;
            }
            case 2: {
                dialog.dismiss();
                // which is the zero-based row of the weekday list, so adding one gives the 1-based
                // day number used by getWeekdays(); for example row 2 becomes 3.
                activity.showTimePicker(2, which + 1, 1);
                break;
            }
            case 3: {
                activity.showScopeDialog();
                break;
            }
            case 4: {
                activity.startScheduleSetup();
                break;
            }
            case 5: {
                activity.ensureEncryption(new ActivityAction(activity, 2));
                break;
            }
            case 6: {
                activity.requestBatteryExemption();
                break;
            }
            case 7: {
                // ignoreSwitchChange is true only while this setChecked call runs, so code that
                // reads it during the change can tell it apart from a user toggle.
                activity.ignoreSwitchChange = true;
                activity.encryptionSwitch.setChecked(true);
                activity.ignoreSwitchChange = false;
                break;
            }
            case 8: {
                // Turning encryption off also removes the stored manual password, then refreshes
                // the schedule and the folder label.
                BackupSettings.setEncryptionEnabled(activity, false);
                activity.getSharedPreferences("backup_options", MainActivity.MODE_PRIVATE)
                        .edit().remove("manual_password").apply();
                BackupScheduler.refreshSchedule(activity);
                activity.refreshFolderLabel();
                break;
            }
            case 9: {
                dialog.dismiss();
                activity.showRetentionDialog();
                break;
            }
            case 10: {
                dialog.dismiss();
                activity.showRetentionDialog();
                break;
            }
            case 11: {
                // which is stored as the theme index; below, 2 maps to night mode, 1 to day mode,
                // and anything else, including 0, to automatic.
                activity.getSharedPreferences("display", MainActivity.MODE_PRIVATE)
                        .edit().putInt("theme_mode", which).apply();
                // setApplicationNightMode exists only from API level 31, and the system service
                // may be null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    UiModeManager uiModeManager =
                            (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
                    if (uiModeManager != null) {
                        int mode = which == 2
                                ? UiModeManager.MODE_NIGHT_YES
                                : which == 1 ? UiModeManager.MODE_NIGHT_NO
                                : UiModeManager.MODE_NIGHT_AUTO;
                        uiModeManager.setApplicationNightMode(mode);
                    }
                }
                dialog.dismiss();
                // Recreating the activity makes it start again with the preference just saved.
                activity.recreate();
                break;
            }
            case 12: {
                // which indexes the language list; an index outside LANGUAGE_CODES throws.
                String tag = BackupSettings.LANGUAGE_CODES[which];
                activity.getSharedPreferences("display", MainActivity.MODE_PRIVATE)
                        .edit().putString("language", tag).apply();
                dialog.dismiss();
                activity.recreate();
                break;
            }
            default: {
                dialog.dismiss();
                // which picks the schedule frequency: 0 disables scheduling, 1 goes straight to
                // the time picker, 2 asks for a weekday, and any higher row asks for a day of the
                // month.
                if (which == 0) {
                    BackupScheduler.disableSchedule(activity);
                    activity.refreshFolderLabel();
                    activity.refreshBatteryBanner();
                } else if (which == 1) {
                    activity.showTimePicker(1, 0, 1);
                } else if (which == 2) {
                    // getWeekdays() returns eight entries with index 0 empty, so entries 1 to 7
                    // are copied into a zero-based list.
                    String[] source = new String[7];
                    String[] weekdays = DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays();
                    for (int i = 0; i < source.length; i++) {
                        source[i] = weekdays[i + 1];
                    }
                    // The saved weekday is 1-based, so one is subtracted for the preselected row
                    // and clamped at 0; the default 2 preselects row 1. Row clicks go to option 2.
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.schedule_choose_day))
                            .setSingleChoiceItems(source, Math.max(0, activity.getSharedPreferences("scheduled_backup", MainActivity.MODE_PRIVATE).getInt("weekday", 2) - 1), new DialogClickListener(activity, 2))
                            .setNegativeButton(activity.getString(R.string.action_cancel), null)
                            .show();
                } else {
                    NumberPicker picker = new NumberPicker(activity);
                    // Days run from 1 to 31, and the saved monthday, default 1, is preselected.
                    picker.setMinValue(1);
                    picker.setMaxValue(31);
                    picker.setValue(activity.getSharedPreferences("scheduled_backup", MainActivity.MODE_PRIVATE).getInt("monthday", 1));
                    LinearLayout container = new LinearLayout(activity);
                    container.setGravity(Gravity.CENTER);
                    // 24 dp of horizontal padding on each side of the centred picker.
                    container.setPadding(activity.dp(24.0F), 0, activity.dp(24.0F), 0);
                    container.addView(picker);
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.schedule_choose_month_day))
                            .setMessage(activity.getString(R.string.schedule_month_day_hint))
                            .setView(container)
                            .setNegativeButton(activity.getString(R.string.action_cancel), null)
                            .setPositiveButton(activity.getString(R.string.action_continue), new RestrictedOptionsConfirmListener(activity, picker, 2))
                            .show();
                }
                break;
            }
        }
    }
}
