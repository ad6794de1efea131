/*
 * Manages scheduled backups in a user-chosen document tree. Schedule and retention settings live
 * in the "scheduled_backup" preferences, from which scheduleNextBackup computes the next alarm
 * time and arms a broadcast alarm. A backup is first created with a ".partial" suffix by
 * createBackupFile, and only gets its final name when publishBackupFile renames it, so callers
 * write the contents between those two calls. pruneOldBackups groups finished files by their
 * timestamped base name, applies the retention settings, and removes pending files older than an
 * hour. Disabling or pausing clears the preference flags, the alarm, the job and the notification
 * together.
 */
package app.backup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;
import com.solnorel.libresmsbackup.ScheduledBackupReceiver;

import app.archive.BackupResult;
import app.archive.DateFilters;
import sms.backup.BackupEntry;
import sms.backup.TimestampComparator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BackupScheduler {
	/**
	 * Parses the 15-character stamp (eight date digits, a dash, six time digits) in backup names.
	 * The US locale keeps the digits ASCII whatever the device locale is.
	 */
	public static final DateTimeFormatter FILE_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US);

	/**
	 * Writing mode 0 as well as enabled=false makes both describeSchedule and scheduleNextBackup
	 * treat the schedule as off. The method then cancels the alarm, job 4817 and notification 403,
	 * which scheduleNextBackup also clears once exact alarms are allowed.
	 */
	public static void disableSchedule(Context context) {
		getPreferences(context).edit().putBoolean("enabled", false).putInt("mode", 0).apply();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The cancel matches because getAlarmIntent rebuilds an identical PendingIntent on every
		// call.
		if (alarmManager != null) alarmManager.cancel(getAlarmIntent(context));
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) jobScheduler.cancel(4817);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) notificationManager.cancel(ScheduledBackupReceiver.EXACT_ALARM_NOTIFICATION_ID);
	}

	/**
	 * Null means no folder has been chosen, and every caller here treats null as "not configured".
	 */
	public static Uri getFolderUri(Context context) {
		String st = getPreferences(context).getString("folder_uri", null);
		return st == null ? null : Uri.parse(st);
	}

	/**
	 * Prefers the provider's display name for the tree root. If that query throws or returns
	 * nothing, the name is taken from the URI path instead.
	 */
	public static String getFolderName(MainActivity context) {
		Uri uri = getFolderUri(context);
		if (uri == null) return context.getString(R.string.folder_not_selected);
		try {
			Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
			try (Cursor cursor = context.getContentResolver().query(documentUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
			}
		} catch (Exception ignored) {}
		// Fall back to the last segment of the tree path
		String decoded = Uri.decode(uri.getPath());
		if (decoded == null) return context.getString(R.string.folder_selected);
		// For a decoded path such as "/tree/primary:Backups/Sms", cutting after the last ':' gives
		// "Backups/Sms", and cutting after the last '/' gives "Sms".
		int sep = decoded.lastIndexOf(':');
		if (sep >= 0) decoded = decoded.substring(sep + 1);
		sep = decoded.lastIndexOf('/');
		return sep >= 0 ? decoded.substring(sep + 1) : decoded;
	}

	/**
	 * All three tests must hold. For "sms-backup-YYYYMMDD-HHMMSS-2.lsb.enc", stripping leaves a
	 * "-2" suffix that parseBackupTime ignores, so collision-suffixed names from createBackupFile
	 * still count.
	 */
	public static boolean isBackupFileName(String name) {
		return name != null && name.startsWith("sms-backup-")
				&& (name.endsWith(".lsb") || name.endsWith(".lsb.enc"))
				&& parseBackupTime(stripBackupExtension(name)) != null;
	}

	/**
	 * The result is off when the schedule is disabled or the mode is 0. It is the attention
	 * message whenever last_error is stored, whatever the mode. Otherwise mode 1 reads as daily,
	 * mode 2 as weekly, and any other value as monthly.
	 */
	public static String describeSchedule(MainActivity context) {
		if (!getPreferences(context).getBoolean("enabled", false)
				|| context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("mode", 0) == 0) return context.getString(R.string.schedule_off);
		if (context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).contains("last_error")) return context.getString(R.string.schedule_attention);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		int hour = getPreferences(context).getInt("hour", 7), minute = getPreferences(context).getInt("minute", 30);
		// The calendar is only used to format the hour and minute, so its date part does not
		// matter.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		String time = timeFormat.format(calendar.getTime());
		if (context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("mode", 0) == 1)
			return context.getString(R.string.schedule_daily_at, time);
		if (context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("mode", 0) == 2) {
			// getWeekdays is indexed by Calendar day constants 1 (Sunday) to 7, so the default 2
			// is Monday. scheduleNextBackup compares against DAY_OF_WEEK using the same numbering.
			String[] days = DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays();
			return context.getString(R.string.schedule_weekly_at, days[context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("weekday", 2)], time);
		}
		return context.getString(R.string.schedule_monthly_at, context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("monthday", 1), time);
	}

	/**
	 * Returns the URI of an empty pending document. The caller writes to it, then passes it to
	 * publishBackupFile. Throws IOException when no folder is set or the provider refuses to
	 * create the file.
	 */
	public static Uri createBackupFile(Context context) throws IOException {
		Uri folderUri = getFolderUri(context);
		if (folderUri == null) throw new IOException("backup folder not configured");
		// Same pattern as FILE_TIMESTAMP_FORMAT, so parseBackupTime can read the name back.
		String base = "sms-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		String ext = BackupSettings.isEncryptionEnabled(context) ? ".lsb.enc" : ".lsb";
		String fileName = base + ext;
		try {
			// Listing the existing names is best effort. If anything fails, the exception is
			// swallowed and the unsuffixed name is used.
			Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getTreeDocumentId(folderUri));
			HashSet<String> names = new HashSet<>();
			try (Cursor cursor = context.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
				if (cursor != null) while (cursor.moveToNext()) names.add(cursor.getString(0));
			}
			// Pick the first name not yet taken by a finished or pending backup
			for (int i = 0; i < 100; i++) {
				// Tries the plain name first, then "-1" and so on up to "-99". If all 100 are
				// taken, fileName keeps the unsuffixed name.
				String candidate = base + (i == 0 ? "" : "-" + i) + ext;
				if (!names.contains(candidate) && !names.contains(candidate + ".partial")) {
					fileName = candidate;
					break;
				}
			}
		} catch (Exception ignored) {}
		// The ".partial" suffix makes isBackupFileName reject the file, so retention ignores it
		// until it is published or goes stale.
		String pendingName = fileName + ".partial";
		try {
			Uri parent = DocumentsContract.buildDocumentUriUsingTree(folderUri, DocumentsContract.getTreeDocumentId(folderUri));
			Uri output = DocumentsContract.createDocument(context.getContentResolver(), parent, "application/octet-stream", pendingName);
			if (output == null) throw new IOException("cannot create backup file");
			return output;
		} catch (SecurityException | IllegalArgumentException | FileNotFoundException e) {
			throw new IOException("backup folder is no longer accessible", e);
		}
	}

	/**
	 * The name must be non-null. Only the first 15 characters after the prefix are read, so
	 * trailing suffixes are ignored. A wrong prefix, a short stamp or an unparseable stamp all
	 * yield null.
	 */
	public static LocalDateTime parseBackupTime(String backupName) {
		if (!backupName.startsWith("sms-backup-")) return null;
		String timestamp = backupName.substring("sms-backup-".length());
		if (timestamp.length() > 15) timestamp = timestamp.substring(0, 15);
		try {
			return LocalDateTime.parse(timestamp, FILE_TIMESTAMP_FORMAT);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Copies the active schedule into the restricted_paused_* keys before disabling it.
	 */
	public static void pauseSchedule(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE);
		// Without this early return, a second call would overwrite nothing useful: the copy
		// happens only while the schedule is enabled, and disableSchedule has since set mode 0.
		if (prefs.getBoolean("restricted_schedule_paused", false)) return;
		if (prefs.getBoolean("enabled", false) && prefs.getInt("mode", 0) != 0)
			prefs.edit().putBoolean("restricted_schedule_paused", true)
					.putInt("restricted_paused_mode", prefs.getInt("mode", 0))
					.putInt("restricted_paused_hour", prefs.getInt("hour", 7))
					.putInt("restricted_paused_minute", prefs.getInt("minute", 30))
					.putInt("restricted_paused_weekday", prefs.getInt("weekday", 2))
					.putInt("restricted_paused_monthday", prefs.getInt("monthday", 1)).apply();
		// Runs even when nothing was saved, so pausing always leaves the alarm, job and
		// notification cancelled.
		disableSchedule(context);
	}

	/**
	 * The fixed request code 401, target and action make every call return the same PendingIntent.
	 * Setting an alarm with it therefore replaces the previous one, and cancel finds it.
	 */
	public static PendingIntent getAlarmIntent(Context context) {
		return PendingIntent.getBroadcast(context, 401, new Intent(context, ScheduledBackupReceiver.class).setAction("com.example.libresmsbackup.RUN_SCHEDULED_BACKUP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE);
	}

	/**
	 * Lists the folder once and deletes by document ID. A plain and an encrypted file with the
	 * same base name share one map key, so they are kept or deleted together. If listing fails,
	 * nothing is deleted.
	 */
	public static void pruneOldBackups(Context context) {
		Uri folderUri = getFolderUri(context);
		if (folderUri == null) return;
		Map<String, List<String>> backups = new HashMap<>();
		ArrayList<String> stalePartialIds = new ArrayList<>();
		try {
			Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getTreeDocumentId(folderUri));
			String[] projection = new String[]{
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_MIME_TYPE,
			};
			try (Cursor cursor = context.getContentResolver().query(childrenUri, projection, null, null, null)) {
				if (cursor == null) return;
				int idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
				int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					String displayName = nameIndex < 0 ? null : cursor.getString(nameIndex);
					// 8 is the length of ".partial".
					String partialBase = displayName != null && displayName.endsWith(".partial") ? displayName.substring(0, displayName.length() - 8) : null;
					// Pending files older than an hour are left over from interrupted backups
					if (partialBase != null && isBackupFileName(partialBase) && parseBackupTime(stripBackupExtension(partialBase)) != null && parseBackupTime(stripBackupExtension(partialBase)).isBefore(LocalDateTime.now().minusHours(1))) stalePartialIds.add(cursor.getString(idIndex));
					else if (isBackupFileName(displayName)) backups.computeIfAbsent(stripBackupExtension(displayName), ignored -> new ArrayList<>()).add(cursor.getString(idIndex));
				}
			}
		} catch (Exception e) {
			return;
		}
		ArrayList<BackupEntry> snapshots = new ArrayList<>();
		for (String backup : backups.keySet()) {
			LocalDateTime snapshot = BackupScheduler.parseBackupTime(backup);
			if (snapshot != null) snapshots.add(new BackupEntry(backup, snapshot));
		}
		BackupResult retention = getRetentionSettings(context);
		// simpleRetention reads dailyCount, so in periodic mode a daily count above 100 alone
		// keeps everything.
		int simpleRetention = retention.dailyCount;
		int maxRevisions = retention.keepCount;
		LocalDateTime today = LocalDateTime.now();
		HashSet<String> keep = new HashSet<>();
		// Counts above 100 mean every backup is kept
		if ((retention.mode == 1 ? maxRevisions > 100 : simpleRetention > 100)) {
			for (BackupEntry s : snapshots) keep.add(s.name);
		} else if (retention.mode == 2) {
			LocalDate now = today.toLocalDate();
			ArrayList<BackupEntry> sorted = new ArrayList<>(snapshots);
			sorted.sort(new TimestampComparator());
			// An empty folder leaves the keep set empty, so only stale partial files are removed.
			if (sorted.isEmpty()) keep = new HashSet<>();
			else {
				int daily = retention.dailyCount, weekly = retention.weeklyCount, monthly = retention.monthlyCount;
				// With all three periodic counts at zero, the first entry in sorted order is still
				// kept, so this mode never deletes every backup.
				if (daily + weekly + monthly == 0) {
					keep = new HashSet<>();
					keep.add(sorted.get(0).name);
				}
				else {
					keep = new HashSet<>();
					// Each call adds entries to keep for its period kind (1, 2 or 3) using its
					// count. A zero count skips the call.
					if (daily > 0) DateFilters.collectKept(sorted, keep, now, daily, 1);
					if (weekly > 0) DateFilters.collectKept(sorted, keep, now, weekly, 2);
					if (monthly > 0) DateFilters.collectKept(sorted, keep, now, monthly, 3);
				}
			}
		} else {
			ArrayList<BackupEntry> sorted = new ArrayList<>(snapshots);
			sorted.sort(new TimestampComparator());
			// With maxRevisions 5 and 8 backups, the first 5 in TimestampComparator order stay and
			// 3 are deleted. A count of 0 or less keeps none.
			for (int i = 0; i < sorted.size() && i < maxRevisions; i++) keep.add(sorted.get(i).name);
		}
		ContentResolver resolver = context.getContentResolver();
		// Stale pending files are removed regardless of retention. Errors are ignored per file, so
		// one failure does not stop the remaining deletions.
		for (String id : stalePartialIds) try {
			DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(folderUri, id));
		} catch (Exception ignored) {}
		for (Map.Entry<String, List<String>> entry : backups.entrySet()) {
			if (!keep.contains(entry.getKey())) {
				for (String id : entry.getValue()) try {
					DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(folderUri, id));
				} catch (Exception ignored) {}
			}
		}
	}

	/**
	 * Renames "X.lsb.partial" to "X.lsb" and returns the URI from the rename rather than
	 * pendingUri. A document whose name lacks the suffix is refused, so a finished file is never
	 * renamed again.
	 */
	public static Uri publishBackupFile(Context context, Uri pendingUri) throws IOException {
		if (pendingUri == null) throw new IOException("backup file missing");
		try (Cursor cursor = context.getContentResolver().query(pendingUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) throw new IOException("cannot verify backup file");
			String name = cursor.getString(0);
			if (name == null || !name.endsWith(".partial")) throw new IOException("invalid partial backup file");
			Uri published = DocumentsContract.renameDocument(context.getContentResolver(), pendingUri, name.substring(0, name.length() - ".partial".length()));
			if (published == null) throw new IOException("cannot publish backup file");
			return published;
		} catch (SecurityException | IllegalArgumentException e) {
			throw new IOException("backup folder is no longer accessible", e);
		}
	}

	/**
	 * If the schedule is disabled, nothing happens. If it is enabled, unrestricted and has
	 * permission or access, the next alarm is armed. If it is enabled but restricted, it is paused
	 * with its settings saved. If it is enabled without permission or access, it is disabled.
	 */
	public static void refreshSchedule(Context context) {
		if (!getPreferences(context).getBoolean("enabled", false) || (!BackupSettings.includesRestrictedMessages(context) && BackupSettings.hasSchedulePermission(context))) {
			if (context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getBoolean("enabled", false)) scheduleNextBackup(context);
			return;
		}
		if (BackupSettings.includesRestrictedMessages(context)) pauseSchedule(context);
		else disableSchedule(context);
	}

	public static BackupResult getRetentionSettings(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// "periodic" maps to mode 2 and any other stored value to mode 1. The defaults are keep 5,
		// daily 7, weekly 4 and monthly 3.
		int advancedMode = "periodic".equals(prefs.getString("retention_mode", "simple")) ? 2 : 1;
		return new BackupResult(advancedMode,
				prefs.getInt("retention_keep", 5),
				prefs.getInt("retention_daily", 7),
				prefs.getInt("retention_weekly", 4),
				prefs.getInt("retention_monthly", 3), 1);
	}

	/**
	 * Arms one RTC_WAKEUP alarm for the next slot after now. Because getAlarmIntent is reused,
	 * each call replaces the previous alarm.
	 */
	public static void scheduleNextBackup(Context context) {
		if (!getPreferences(context).getBoolean("enabled", false) || context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("mode", 0) == 0) return;
		long current = System.currentTimeMillis();
		int mode = context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("mode", 0);
		int hour = getPreferences(context).getInt("hour", 7), minute = getPreferences(context).getInt("minute", 30), weekday = context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("weekday", 2), monthday = context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).getInt("monthday", 1);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(current);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long trigger;
		if (mode == 1) {
			// A time equal to now counts as past. Example: at 08:00 with a 07:30 setting, today's
			// slot has passed, so the alarm is set for 07:30 tomorrow.
			if (calendar.getTimeInMillis() <= current) calendar.add(Calendar.DAY_OF_YEAR, 1);
			trigger = calendar.getTimeInMillis();
		} else if (mode == 2) {
			// Days use Calendar numbering 1 to 7. Example: today Wednesday (4), target Monday (2):
			// (2 - 4 + 7) % 7 = 5 days ahead. The same day with the time already passed becomes 7.
			int dayOffset = (weekday - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
			if (dayOffset == 0 && calendar.getTimeInMillis() <= current) dayOffset = 7;
			calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
			trigger = calendar.getTimeInMillis();
		} else if (mode == 3) {
			// Clamp the day to the month's length
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(monthday, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
			// Example: monthday 31 in April first clamps to the 30th. If that has passed, adding a
			// month gives May 30, and re-clamping with May's length sets the 31st.
			if (calendar.getTimeInMillis() <= current) {
				calendar.add(Calendar.MONTH, 1);
				calendar.set(Calendar.DAY_OF_MONTH, Math.min(monthday, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
			}
			trigger = calendar.getTimeInMillis();
		} else trigger = current + 60000L;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) return;
		try {
			PendingIntent alarmIntent = getAlarmIntent(context);
			// Below API 31, exact alarms need no permission. From 31 on, canScheduleExactAlarms
			// decides. Without it, an inexact while-idle alarm is set and the user is notified;
			// with it, notification 403 is cleared.
			boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
			if (!exact) alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarmIntent);
			else alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarmIntent);
			if (!exact) ScheduledBackupReceiver.notifyExactAlarmNeeded(context);
			else {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) notificationManager.cancel(ScheduledBackupReceiver.EXACT_ALARM_NOTIFICATION_ID);
			}
		} catch (SecurityException e) {
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, getAlarmIntent(context));
			ScheduledBackupReceiver.notifyExactAlarmNeeded(context);
		}
	}

	/**
	 * Callers pass names already ending in ".lsb.enc" (8 characters) or ".lsb" (4 characters), as
	 * isBackupFileName checks first.
	 */
	public static String stripBackupExtension(String name) {
		return name.endsWith(".lsb.enc") ? name.substring(0, name.length() - 8) : name.substring(0, name.length() - 4);
	}
}
