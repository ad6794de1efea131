/*
 * Routes clicks on the main screen's menu entries by the action number fixed at construction.
 * Action 0 builds a display settings dialog whose theme and language rows open
 * SettingsDialogListener pickers. Action 4 walks a chain of checks before enabling the schedule,
 * and action 7 launches the document picker for a restore. The other numbers call straight into
 * MainActivity or open AboutActivity. The listener keeps no state beyond the activity and action,
 * so each button gets its own instance.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.libresmsbackup.AboutActivity;
import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class MainMenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 7 falls to the default branch and
     * opens AboutActivity.
     */
    public final int action;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // One-slot holder created before the dialog exists so both row listeners can share
                // it. It is filled at the end of this branch, and SettingsDialogListener dismisses
                // whatever it holds before opening its own picker.
                AlertDialog[] dialogs = new AlertDialog[1];
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(activity.dp(8.0f), activity.dp(4.0f), activity.dp(8.0f), 0);
                // Stored mode 1 shows the light label and 2 the dark label; 0 or any other value
                // shows the system label.
                int themeMode = activity.getSharedPreferences("display", Context.MODE_PRIVATE).getInt("theme_mode", 0);
                TextView themeValue = activity.createText(themeMode != 1
                        ? themeMode != 2 ? activity.getString(R.string.display_system) : activity.getString(R.string.display_dark)
                        : activity.getString(R.string.display_light), 13.0f, activity.color(R.color.link));
                root.addView(activity.createSwitchRow(activity.getString(R.string.display_theme),
                        activity.getString(R.string.display_theme_subtitle), themeValue,
                        new SettingsDialogListener(activity, dialogs, 0)),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                String language = activity.getSharedPreferences("display", Context.MODE_PRIVATE).getString("language", "");
                // A missing or empty stored language means the app follows the system; a code not
                // listed below is shown as the raw code itself.
                if (language != null && !language.isEmpty()) {
                    // Language names are shown in their own language
                    switch (language) {
                        case "ar":
                            language = "\u0627\u0644\u0639\u0631\u0628\u064a\u0629";
                            break;
                        case "de":
                            language = "Deutsch";
                            break;
                        case "en":
                            language = "English";
                            break;
                        case "es":
                            language = "Espa\u00f1ol";
                            break;
                        case "fa":
                            language = "\u0641\u0627\u0631\u0633\u06cc";
                            break;
                        case "fr":
                            language = "Fran\u00e7ais";
                            break;
                        case "tr":
                            language = "T\u00fcrk\u00e7e";
                            break;
                        case "zh":
                            language = "\u4e2d\u6587";
                            break;
                        default:
                            break;
                    }
                } else {
                    language = activity.getString(R.string.language_system_default);
                }
                TextView languageValue = activity.createText(language, 13.0f, activity.color(R.color.link));
                // Separate params carry the 8dp top margin that spaces the language row below the
                // theme row.
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, activity.dp(8.0f), 0, 0);
                root.addView(activity.createSwitchRow(activity.getString(R.string.display_language),
                        activity.getString(R.string.display_language_subtitle), languageValue,
                        new SettingsDialogListener(activity, dialogs, 1)), params);
                // Cancel has no listener, so it only closes the dialog.
                dialogs[0] = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.display_title))
                        .setView(root).setNegativeButton(activity.getString(R.string.action_cancel), null).create();
                dialogs[0].show();
                break;
            }
            case 1:
                activity.requestBatteryExemption();
                break;
            case 2:
                activity.showScopeDialog();
                break;
            case 3:
                activity.pickFolder(false, false);
                break;
            case 4:
                // Checks run in this order, so the first failing condition decides what the user
                // sees. Restricted mode blocks scheduling outright, and an empty scope (neither
                // messages nor calls) asks for a scope via DialogClickListener action 3. Enabled
                // encryption without a stored password asks for one and continues with
                // ActivityAction 2, and disabled encryption offers a choice.
                if (BackupSettings.includesRestrictedMessages(activity)) {
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.restricted_schedule_disabled_title))
                            .setMessage(activity.getString(R.string.restricted_schedule_disabled_message))
                            .setPositiveButton(activity.getString(R.string.action_continue), null).show();
                } else if (!BackupSettings.hasSmsScope(activity) && !BackupSettings.hasCallLogScope(activity)) {
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.scope_dialog_title))
                            .setMessage(activity.getString(R.string.schedule_scope_message))
                            .setPositiveButton(activity.getString(R.string.action_continue),
                                    new DialogClickListener(activity, 3)).show();
                } else if (BackupSettings.isEncryptionEnabled(activity) && !BackupSettings.hasEncryptionPassword(activity)) {
                    activity.requestPassword(new ActivityAction(activity, 2));
                } else if (!BackupSettings.isEncryptionEnabled(activity)) {
                    // The negative choice continues unencrypted through DialogClickListener action
                    // 4; the positive one enables encryption through action 5.
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.schedule_encryption_optional_title))
                            .setMessage(activity.getString(R.string.schedule_encryption_optional_message))
                            .setNegativeButton(activity.getString(R.string.schedule_encryption_unencrypted_action),
                                    new DialogClickListener(activity, 4))
                            .setPositiveButton(activity.getString(R.string.schedule_encryption_enable_action),
                                    new DialogClickListener(activity, 5))
                            .show();
                } else {
                    // Reached only when restricted mode is off, at least one scope is on,
                    // encryption is on and a password is stored.
                    activity.enableSchedule();
                }
                break;
            case 5:
                activity.startBackup();
                break;
            case 6:
                activity.showRetentionDialog();
                break;
            case 7:
                // A restore is started only when neither the activity's own session nor a global
                // RestoreSession is running, so a tap during a restore does nothing.
                if (activity.restoreSession == null && !RestoreSession.isActive()) {
                    // The generic binary type and the openable category limit the system picker to
                    // files that can be opened as a stream; the choice comes back with
                    // REQUEST_RESTORE_FILE.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("application/octet-stream");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    activity.startActivityForResult(intent, MainActivity.REQUEST_RESTORE_FILE);
                }
                break;
            default:
                activity.startActivity(new Intent(activity, AboutActivity.class));
        }
    }
}
