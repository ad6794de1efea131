/*
 * The app's settings and a few small services around them. Backup scope, encryption and the
 * stored password live in the "backup_options" preferences, theme and language in "display".
 * The SMS-role checks go through SmsRoleUtils. logEvent keeps the last few event names with their
 * times for the anonymized diagnostics of an issue report.
 */
package app.backup;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;

import app.archive.BackupResult;

import com.solnorel.libresmsbackup.R;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class BackupSettings {
    /**
     * The languages the display dialog offers; "" follows the system.
     */
    public static final String[] LANGUAGE_CODES = {"", "ar", "de", "en", "es", "fa", "fr", "tr", "zh"};

    /**
     * How many recent events logEvent keeps.
     */
    private static final int MAX_EVENTS = 20;

    private static SharedPreferences options(Context context) {
        return context.getSharedPreferences("backup_options", Context.MODE_PRIVATE);
    }

    private static SharedPreferences display(Context context) {
        return context.getSharedPreferences("display", Context.MODE_PRIVATE);
    }

    /** Back up SMS, MMS and RCS messages. */
    public static boolean hasSmsScope(Context context) {
        return options(context).getBoolean("include_sms", true);
    }

    /** Back up the call log. */
    public static boolean hasCallLogScope(Context context) {
        return options(context).getBoolean("include_calls", true);
    }

    /** Include restricted messages: needs the SMS role and pauses the schedule. */
    public static boolean includesRestrictedMessages(Context context) {
        return options(context).getBoolean("include_restricted_messages", false);
    }

    public static boolean isEncryptionEnabled(Context context) {
        return options(context).getBoolean("encryption_enabled", false);
    }

    public static void setEncryptionEnabled(Context context, boolean enabled) {
        options(context).edit().putBoolean("encryption_enabled", enabled).apply();
    }

    /**
     * Stores the backup password where the scheduled run can read it unattended. The caller keeps
     * and clears its own array.
     */
    public static void savePassword(Context context, char[] password) {
        options(context).edit().putString("manual_password", new String(password)).apply();
    }

    /** A new array holding the stored password, or null when none is stored. */
    public static char[] loadPassword(Context context) {
        String password = options(context).getString("manual_password", null);
        return password == null || password.isEmpty() ? null : password.toCharArray();
    }

    public static boolean hasEncryptionPassword(Context context) {
        String password = options(context).getString("manual_password", null);
        return password != null && !password.isEmpty();
    }

    private static boolean isSmsRoleHeld(Context context) {
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        return roleManager != null && SmsRoleUtils.isSmsRoleHeld(roleManager);
    }

    /**
     * True when restricted messages may not be read now: the SMS role is not held, or the
     * read_restricted_messages op is not allowed. An op the platform does not know reads as
     * allowed.
     */
    public static boolean isSmsAccessRestricted(Context context) {
        if (!isSmsRoleHeld(context)) return true;
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        if (appOps == null) return false;
        try {
            return SmsRoleUtils.checkReadRestrictedOp(appOps, Process.myUid(), context.getPackageName())
                    != AppOpsManager.MODE_ALLOWED;
        } catch (IllegalArgumentException unknownOp) {
            return false;
        }
    }

    /**
     * True when the schedule may still run: the read permissions its scope needs are granted, or
     * the app holds the SMS role.
     */
    public static boolean hasSchedulePermission(Context context) {
        boolean granted = (!hasSmsScope(context)
                || context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                && (!hasCallLogScope(context)
                || context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
        return granted || isSmsRoleHeld(context);
    }

    /**
     * A context in the saved app language, with the layout direction following it; the context
     * itself when the language follows the system. The language it shows is made the default, so
     * that dates, times and weekday names follow it.
     */
    public static Context wrapLocale(Context context) {
        String language = display(context).getString("language", "");
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (language == null || language.isEmpty()) {
            Locale.setDefault(config.getLocales().get(0));
            return context;
        }
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * A context forced to day (theme_mode 1) or night (theme_mode 2) colours; the context itself
     * when the theme follows the system.
     */
    public static Context applyDisplaySettings(Context context) {
        int themeMode = display(context).getInt("theme_mode", 0);
        if (themeMode != 1 && themeMode != 2) return context;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (themeMode == 2 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return context.createConfigurationContext(config);
    }

    /**
     * Records an event name with the current time, keeping the last MAX_EVENTS, one per line.
     */
    public static synchronized void logEvent(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
        List<String> events = new ArrayList<>(recentEvents(prefs));
        events.add(System.currentTimeMillis() + " " + name);
        while (events.size() > MAX_EVENTS) events.remove(0);
        prefs.edit().putString("recent_events", String.join("\n", events)).apply();
    }

    private static List<String> recentEvents(SharedPreferences prefs) {
        String stored = prefs.getString("recent_events", "");
        return stored.isEmpty() ? new ArrayList<>() : Arrays.asList(stored.split("\n"));
    }

    private static String formatTime(long millis) {
        return millis <= 0 ? "never" : Instant.ofEpochMilli(millis).toString();
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    /**
     * Plain text for an issue report: versions, settings flags, last outcomes and recent events.
     * It holds no addresses, folder names or passwords, and no stored error text.
     */
    public static String collectDiagnostics(Context context) {
        StringBuilder out = new StringBuilder();
        String appVersion;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "unknown";
        }
        out.append("App version: ").append(appVersion).append('\n');
        out.append("Android version: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        out.append("Scope: sms ").append(onOff(hasSmsScope(context)))
                .append(", calls ").append(onOff(hasCallLogScope(context)))
                .append(", restricted messages ").append(onOff(includesRestrictedMessages(context))).append('\n');
        out.append("Encryption: ").append(onOff(isEncryptionEnabled(context))).append('\n');
        SharedPreferences schedule = BackupScheduler.getPreferences(context);
        int mode = schedule.getInt("mode", 0);
        out.append("Schedule: ").append(onOff(schedule.getBoolean("enabled", false)))
                .append(", mode ").append(mode == 1 ? "daily" : mode == 2 ? "weekly" : mode == 3 ? "monthly" : "none")
                .append(schedule.getBoolean("restricted_schedule_paused", false) ? ", paused" : "").append('\n');
        out.append("Retention: ").append(schedule.getString("retention_mode", "simple")).append('\n');
        int themeMode = display(context).getInt("theme_mode", 0);
        out.append("Theme: ").append(themeMode == 1 ? "light" : themeMode == 2 ? "dark" : "system").append('\n');
        String language = display(context).getString("language", "");
        out.append("Language: ").append(language == null || language.isEmpty() ? "system" : language).append('\n');
        out.append("Last scheduled success: ").append(formatTime(schedule.getLong("last_success", 0))).append('\n');
        out.append("Last scheduled error: ").append(schedule.contains("last_error") ? "yes" : "no").append('\n');
        out.append("Last manual success: ").append(formatTime(schedule.getLong("manual_last_success", 0))).append('\n');
        out.append("Last manual error: ").append(schedule.contains("manual_last_error") ? "yes" : "no").append('\n');
        out.append("Recent events:\n");
        List<String> events = recentEvents(context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE));
        if (events.isEmpty()) out.append("  none\n");
        for (String event : events) {
            int space = event.indexOf(' ');
            long time;
            try {
                time = Long.parseLong(event.substring(0, Math.max(space, 0)));
            } catch (NumberFormatException e) {
                time = 0;
            }
            out.append("  ").append(formatTime(time)).append(' ').append(event.substring(space + 1)).append('\n');
        }
        return out.toString();
    }

    /**
     * One summary of a finished backup: its four counts, then the omitted attachments when there
     * are any.
     */
    public static String describeResult(Context context, BackupResult result) {
        String summary = context.getString(R.string.backup_result_summary,
                result.smsCount, result.mmsCount, result.rcsCount, result.callCount);
        if (result.omittedAttachments > 0) {
            summary += " " + context.getString(R.string.backup_result_omitted_attachments, result.omittedAttachments);
        }
        return summary;
    }
}
