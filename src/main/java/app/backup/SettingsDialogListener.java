/*
 * Opens the secondary pickers reached from the display and retention screens, chosen by the action
 * number: 0 theme, 1 language, 2 a keep-count retention dialog, and any other value a periodic
 * retention dialog with presets and stepper rows. Every branch first dismisses the dialog held in
 * the shared one-slot dialogs array, so the parent closes before its child opens. Choices are not
 * saved here. They go to DialogClickListener for the pickers, or to RetentionDialogShowListener or
 * SaveButtonShowListener, which receive the dialog and the mutable state when it is shown.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.archive.BackupResult;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class SettingsDialogListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    /**
     * Shared one-slot holder owned by the caller; its slot may still be null, which every branch
     * checks before dismissing.
     */
    public final AlertDialog[] dialogs;

    public SettingsDialogListener(MainActivity activity, AlertDialog[] dialogs, int action) {
        this.action = action;
        this.activity = activity;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                if (dialogs[0] != null) {
                    dialogs[0].dismiss();
                }
                // Label order matches the stored theme_mode values, so the stored number is passed
                // directly as the checked index: 0 system, 1 light, 2 dark.
                String[] themeLabels = new String[]{activity.getString(R.string.display_system),
                        activity.getString(R.string.display_light), activity.getString(R.string.display_dark)};
                new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.display_dialog_title))
                        .setSingleChoiceItems(themeLabels,
                                activity.getSharedPreferences("display", Context.MODE_PRIVATE).getInt("theme_mode", 0),
                                new DialogClickListener(activity, 11))
                        .setNegativeButton(activity.getString(R.string.action_cancel), null).show();
                break;
            }
            case 1: {
                if (dialogs[0] != null) {
                    dialogs[0].dismiss();
                }
                // One label for each of the first nine entries of BackupSettings.LANGUAGE_CODES. An
                // empty code becomes the system default label, and a code not listed below is
                // shown as itself.
                String[] labels = new String[9];
                for (int i = 0; i < 9; ++i) {
                    String code = BackupSettings.LANGUAGE_CODES[i];
                    String label;
                    if (code.isEmpty()) {
                        label = activity.getString(R.string.language_system_default);
                    } else {
                        // Language names are shown in their own language
                        label = code;
                        switch (code) {
                            case "ar":
                                label = "\u0627\u0644\u0639\u0631\u0628\u064a\u0629";
                                break;
                            case "de":
                                label = "Deutsch";
                                break;
                            case "en":
                                label = "English";
                                break;
                            case "es":
                                label = "Espa\u00f1ol";
                                break;
                            case "fa":
                                label = "\u0641\u0627\u0631\u0633\u06cc";
                                break;
                            case "fr":
                                label = "Fran\u00e7ais";
                                break;
                            case "tr":
                                label = "T\u00fcrk\u00e7e";
                                break;
                            case "zh":
                                label = "\u4e2d\u6587";
                                break;
                            default:
                                break;
                        }
                    }
                    labels[i] = label;
                }
                SharedPreferences prefs = activity.getSharedPreferences("display", Context.MODE_PRIVATE);
                String current = prefs.getString("language", "");
                // The first code equal to the stored language is selected; if none matches, the
                // first row stays checked.
                int selected = 0;
                for (int i = 0; i < 9; ++i) {
                    if (!BackupSettings.LANGUAGE_CODES[i].equals(current)) continue;
                    selected = i;
                    break;
                }
                // DialogClickListener gets the code array itself, so a tapped row index maps
                // straight back to its code.
                new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.display_language))
                        .setSingleChoiceItems(labels, selected,
                                new DialogClickListener(activity, BackupSettings.LANGUAGE_CODES))
                        .setNegativeButton(activity.getString(R.string.action_cancel), null).show();
                break;
            }
            case 2: {
                if (dialogs[0] != null) {
                    dialogs[0].dismiss();
                }
                BackupResult current = BackupScheduler.getRetentionSettings(activity);
                // 9999 stands for keeping every backup set
                int maxDisplayValue = 9999;
                int[] presetValues = new int[]{1, 3, 5, 10, maxDisplayValue};
                String[] presetLabels = new String[presetValues.length];

                for (int i = 0; i < presetValues.length; ++i) {
                    presetLabels[i] = presetValues[i] == maxDisplayValue
                            ? activity.getString(R.string.retention_all_sets)
                            : activity.getResources().getQuantityString(R.plurals.backup_sets_count, presetValues[i], presetValues[i]);
                }

                // Preset values are distinct, so at most one matches. A keepCount that is not a
                // preset, such as 7, leaves the first preset (1) selected.
                int selectedPreset = 0;
                for (int i = 0; i < presetValues.length; ++i) {
                    if (presetValues[i] != current.keepCount) continue;
                    selectedPreset = i;
                }
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dp(24.0f), activity.dp(8.0f), activity.dp(24.0f), 0);
                content.addView(activity.createText(activity.getString(R.string.retention_keep_title), 18.0f, activity.color(R.color.text_primary)));

                RadioGroup group = new RadioGroup(activity);
                // Single-element array so the button lambdas can update the chosen index. It
                // starts at the preselected preset and is the cell RetentionDialogShowListener receives.
                int[] selectedIndex = new int[]{selectedPreset};
                for (int i = 0; i < presetLabels.length; ++i) {
                    RadioButton rb = new RadioButton(activity);
                    rb.setText(presetLabels[i]);
                    rb.setTextColor(activity.color(R.color.text_primary));
                    rb.setTextSize(14.0f);
                    // Ids are offset by 2000 so the click lambda can recover the preset index by
                    // subtracting it: the third button has id 2002 and yields index 2.
                    rb.setId(i + 2000);
                    rb.setPadding(0, activity.dp(4.0f), 0, activity.dp(4.0f));
                    rb.setOnClickListener(view -> selectedIndex[0] = rb.getId() - 2000);
                    group.addView(rb);
                    if (i != selectedPreset) continue;
                    group.check(rb.getId());
                }
                group.setPadding(0, activity.dp(10.0f), 0, 0);
                content.addView(group);
                ScrollView scroll = new ScrollView(activity);
                scroll.setVerticalScrollBarEnabled(false);
                scroll.addView(content);
                // Save gets no listener here; its handling comes from RetentionDialogShowListener, which
                // is attached before show so it fires on this first showing. Back goes through
                // DialogClickListener action 10.
                AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroll).setNegativeButton(activity.getString(R.string.action_back), new DialogClickListener(activity, 10)).setPositiveButton(activity.getString(R.string.action_save), null).create();
                dialog.setOnShowListener(new RetentionDialogShowListener(dialog, current, activity, presetValues, selectedIndex));
                dialog.show();
                break;
            }
            default: {
                if (dialogs[0] != null) {
                    dialogs[0].dismiss();
                }
                // Single-element arrays hold the three counts, so the updater, preset listeners,
                // stepper rows and SaveButtonShowListener all read and write the same values.
                int[] daily = new int[]{0};
                int[] weekly = new int[]{0};
                int[] monthly = new int[]{0};
                BackupResult current = BackupScheduler.getRetentionSettings(activity);
                daily[0] = current.dailyCount;
                weekly[0] = current.weeklyCount;
                monthly[0] = current.monthlyCount;
                // Each preset is a triple in the same order as daily, weekly and monthly; for example,
                // the second preset stores 7, 4 and 0.
                int[][] presetData = new int[][]{{7, 0, 0}, {7, 4, 0}, {7, 4, 3}, {7, 4, 12}};
                String[] presetLabels = new String[]{activity.getString(R.string.retention_last_week), activity.getString(R.string.retention_last_month), activity.getString(R.string.retention_last_three_months), activity.getString(R.string.retention_last_year)};
                // Only a non-negative result counts as a preset match. A match checks its radio
                // button and hides the advanced rows; otherwise no preset is checked and the
                // advanced rows start visible.
                int selectedPreset = MainActivity.indexOfTriple(presetData, daily[0], weekly[0], monthly[0]);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dp(24.0f), activity.dp(8.0f), activity.dp(24.0f), 0);
                // The warning banner is a vertically centred row with a fixed 28dp icon column and
                // a message that takes the remaining width through weight 1.
                LinearLayout warning = new LinearLayout(activity);
                warning.setGravity(Gravity.CENTER_VERTICAL);
                warning.setPadding(activity.dp(12.0f), activity.dp(10.0f), activity.dp(12.0f), activity.dp(10.0f));
                warning.setBackground(activity.roundedBackground(activity.color(R.color.warning_bg), 12.0f));
                warning.addView(activity.createText("⚠", 16.0f, activity.color(R.color.warning_ink)), new LinearLayout.LayoutParams(activity.dp(28.0f), ViewGroup.LayoutParams.WRAP_CONTENT));
                warning.addView(activity.createText(activity.getString(R.string.retention_warning), 12.0f, activity.color(R.color.warning_ink)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                content.addView(warning);
                content.addView(activity.createText(activity.getString(R.string.retention_periodic_hint), 12.0f, activity.color(R.color.muted)));
                // Each count label is centred. These labels go to RetentionCountsUpdater
                // together with the arrays, the presets and the preset group.
                TextView dailyLabel = activity.createText(String.valueOf(daily[0]), 18.0f, activity.color(R.color.text_primary));
                dailyLabel.setGravity(Gravity.CENTER);
                TextView weeklyLabel = activity.createText(String.valueOf(weekly[0]), 18.0f, activity.color(R.color.text_primary));
                weeklyLabel.setGravity(Gravity.CENTER);
                TextView monthlyLabel = activity.createText(String.valueOf(monthly[0]), 18.0f, activity.color(R.color.text_primary));
                monthlyLabel.setGravity(Gravity.CENTER);
                RadioGroup presetGroup = new RadioGroup(activity);
                RetentionCountsUpdater updater = new RetentionCountsUpdater(activity, dailyLabel, daily, weeklyLabel, weekly, monthlyLabel, monthly, presetData, presetGroup);

                for (int i = 0; i < presetLabels.length; ++i) {
                    RadioButton rb = new RadioButton(activity);
                    rb.setText(presetLabels[i]);
                    rb.setTextColor(activity.color(R.color.text_primary));
                    rb.setTextSize(14.0f);
                    // Ids start at 1000, so preset i is checked by id i + 1000 below. Each
                    // button's PresetClickListener gets the preset index, the shared arrays and
                    // the updater.
                    rb.setId(i + 1000);
                    rb.setPadding(0, activity.dp(4.0f), 0, activity.dp(4.0f));
                    rb.setOnClickListener(new PresetClickListener(daily, presetData, i, weekly, monthly, updater));
                    presetGroup.addView(rb);
                }
                if (selectedPreset >= 0) {
                    presetGroup.check(selectedPreset + 1000);
                }
                content.addView(presetGroup);

                TextView advancedToggle = activity.createText(activity.getString(R.string.retention_advanced), 12.0f, activity.color(R.color.link));
                advancedToggle.setPadding(0, activity.dp(8.0f), 0, 0);
                content.addView(advancedToggle);

                // Each stepper row takes a shared array, a label and the updater, so a step works
                // on the same values a preset click does.
                LinearLayout advancedRows = new LinearLayout(activity);
                advancedRows.setOrientation(LinearLayout.VERTICAL);
                advancedRows.addView(activity.createStepperRow(activity.getString(R.string.retention_daily),
                        activity.getString(R.string.retention_daily_hint), daily, dailyLabel,
                        updater));
                advancedRows.addView(activity.createStepperRow(activity.getString(R.string.retention_weekly),
                        activity.getString(R.string.retention_weekly_hint), weekly, weeklyLabel,
                        updater));
                advancedRows.addView(activity.createStepperRow(activity.getString(R.string.retention_monthly),
                        activity.getString(R.string.retention_monthly_hint), monthly, monthlyLabel,
                        updater));
                content.addView(advancedRows);
                // Custom values that match no preset open the advanced rows right away
                advancedRows.setVisibility(selectedPreset < 0 ? View.VISIBLE : View.GONE);
                // The link shows or hides the advanced rows through ToggleClickListener action 1.
                advancedToggle.setOnClickListener(new ToggleClickListener(advancedRows, 1));
                ScrollView scroll = new ScrollView(activity);
                scroll.setVerticalScrollBarEnabled(false);
                scroll.addView(content);
                // As in the keep-count dialog, Save is left to the show listener, here
                // SaveButtonShowListener with the shared arrays and the settings read when the dialog
                // opened. Back uses DialogClickListener action 9.
                AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroll).setNegativeButton(activity.getString(R.string.action_back), new DialogClickListener(activity, 9)).setPositiveButton(activity.getString(R.string.action_save), null).create();
                dialog.setOnShowListener(new SaveButtonShowListener(activity, dialog, daily, weekly, monthly, current, 1));
                dialog.show();
            }
        }
    }
}
