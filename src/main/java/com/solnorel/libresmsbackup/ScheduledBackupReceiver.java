/*
 * Runs a scheduled backup from start to finish and reports the outcome through preferences and
 * notifications. onReceive first schedules the next alarm, then tries to hand the run to
 * ScheduledBackupJobService. If the job can't be scheduled, it runs the backup on its own executor
 * under goAsync. Both paths end in runScheduledBackup, which holds backupLock and checks scope,
 * permissions and the password. It then writes and publishes the archive, prunes old backups and
 * always schedules the next run. isBackupCancelled is checked between stages, so turning the
 * schedule off or interrupting the thread stops the work.
 */
package com.solnorel.libresmsbackup;

import app.backup.BackupException;
import app.backup.BackupScheduler;
import app.backup.BackupSettings;
import app.backup.TaskRunnable;
import app.archive.ArchiveTooLargeException;
import app.archive.BackupResult;
import app.archive.MetadataLimitException;
import app.archive.SmsBackup;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs scheduled backups, either through ScheduledBackupJobService or on a
 * background thread of this receiver.
 */
public final class ScheduledBackupReceiver extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 402;
	/**
	 * A separate ID lets the exact-alarm warning sit beside the result notification. Each new
	 * result replaces the previous one under NOTIFICATION_ID.
	 */
	public static final int EXACT_ALARM_NOTIFICATION_ID = 403;
	/**
	 * A single thread means fallback backups queue up instead of overlapping.
	 */
	public static final ExecutorService backupExecutor = Executors.newSingleThreadExecutor();
	/**
	 * A static lock shared by the job service path and the receiver fallback, so at most one
	 * backup body runs at a time in this process.
	 */
	public static final Object backupLock = new Object();

	public static void runScheduledBackup(Context context) {
		Uri outputUri = null;
		boolean saved = false;
		char[] password = null;
		SharedPreferences state = BackupScheduler.getPreferences(context);
		// The attempt is stamped before the lock is taken, so it is recorded even when the run is
		// cancelled or waits behind another backup.
		state.edit().putLong("last_attempt", System.currentTimeMillis()).apply();

		try {
			synchronized (backupLock) {
				if (isBackupCancelled(context)) return;

				final boolean includeMessages = BackupSettings.hasSmsScope(context);
				final boolean includeCallLog = BackupSettings.hasCallLogScope(context);
				final boolean restrictedMessages = BackupSettings.includesRestrictedMessages(context);
				if (!includeMessages && !includeCallLog && !restrictedMessages) {
					recordFailure(context, context.getString(R.string.scheduled_error_scope), "scope");
					return;
				}
				// Restricted-message mode turns the schedule off and fails before any permission
				// is checked.
				if (restrictedMessages) {
					BackupScheduler.disableSchedule(context);
					recordFailure(context,
							context.getString(R.string.scheduled_error_restricted_messages),
							"restricted_messages");
					return;
				}
				// Each permission is required only for its scope. With messages only,
				// READ_CALL_LOG is never checked.
				boolean permissionReady = (!includeMessages
						|| context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
						&& (!includeCallLog
						|| context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
				if (!permissionReady) {
					recordFailure(context, context.getString(R.string.scheduled_error_permission), "permission");
					return;
				}
				if (restrictedMessages && BackupSettings.isSmsAccessRestricted(context)) {
					recordFailure(context, context.getString(R.string.scheduled_error_sms_restricted), "sms_access");
					return;
				}
				boolean encrypted = BackupSettings.isEncryptionEnabled(context);
				if (encrypted) {
					password = BackupSettings.loadPassword(context);
				}
				// With encryption on and no stored password, the run fails instead of writing an
				// archive without a password.
				if (encrypted && (password == null)) {
					recordFailure(context, context.getString(R.string.scheduled_error_password), "encryption");
					return;
				}
				outputUri = BackupScheduler.createBackupFile(context);
				BackupResult result = SmsBackup.createBackup(context, outputUri, password, encrypted,
						includeMessages, includeCallLog, restrictedMessages);
				// If the run is cancelled during createBackup, the unpublished file is deleted and
				// the run returns without recording anything or notifying. finally still
				// reschedules.
				if (isBackupCancelled(context)) {
					try {
						DocumentsContract.deleteDocument(context.getContentResolver(), outputUri);
					} catch (Exception ignored) {
					}
					return;
				}
				Uri finalUri = BackupScheduler.publishBackupFile(context, outputUri);
				// publishBackupFile may return a different Uri. saved becomes true only after
				// publishing, so the catch block deletes the file only when the run failed before
				// that point.
				outputUri = finalUri;
				saved = true;
				context.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).edit()
						.putLong("last_success", System.currentTimeMillis())
						.putInt("last_omitted_attachments", result.omittedAttachments)
						.remove("last_error")
						.apply();
				// Zero omitted attachments uses the completion title, and any other count uses the
				// saved-with-omissions title. A null failureType means a tap opens MainActivity
				// without an action extra.
				postNotification(context, result.omittedAttachments == 0
								? R.string.notification_backup_complete_title
								: R.string.backup_saved_with_omissions,
						BackupSettings.describeResult(context, result), null);
				// Pruning runs only after the success notification and is skipped if the run was
				// cancelled. Its errors are ignored, so they can't turn a saved backup into a
				// failure.
				if (isBackupCancelled(context)) return;
				try {
					BackupScheduler.pruneOldBackups(context);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception exception) {
			if (outputUri != null && !saved) {
				try {
					DocumentsContract.deleteDocument(context.getContentResolver(), outputUri);
				} catch (Exception ignored) {
				}
			}
			// A failure that coincides with cancellation is not reported.
			if (isBackupCancelled(context)) return;
			if (exception instanceof BackupException) {
				// A BackupException is reported with the SMS-restricted message and the sms_access
				// action.
				recordFailure(context, context.getString(R.string.scheduled_error_sms_restricted), "sms_access");
				return;
			}
			if (exception instanceof ArchiveTooLargeException) {
				recordFailure(context, context.getString(
						((ArchiveTooLargeException) exception).encrypted
								? R.string.backup_error_encrypted_too_large
								: R.string.backup_error_archive_too_large), "scope");
				return;
			}
			if (exception instanceof MetadataLimitException) {
				recordFailure(context, context.getString(
						R.string.backup_error_metadata_limit), "scope");
				return;
			}
			String failureType = null;
			String message = exception.getMessage();
			// Any other error whose message mentions folder or destination gets the folder action.
			// Otherwise the notification carries no action extra.
			if (message != null && (message.contains("folder") || message.contains("destination"))) {
				failureType = "folder";
			}
			recordFailure(context, context.getString(R.string.notification_backup_failed_body), failureType);
		} finally {
			if (password != null) {
				// The password is zeroed in finally on every path, early returns included. The
				// next backup is scheduled the same way.
				Arrays.fill(password, '\0');
			}
			BackupScheduler.scheduleNextBackup(context);
		}
	}

	public static boolean isBackupCancelled(Context context) {
		// Interruption comes from onStopJob cancelling the task. A missing enabled flag counts as
		// disabled.
		return Thread.currentThread().isInterrupted()
				|| !BackupScheduler.getPreferences(context).getBoolean("enabled", false);
	}

	public static void recordFailure(Context context, String message, String failureType) {
		// The message is saved as last_error before it is posted, so it is kept even when the
		// notification is suppressed.
		BackupScheduler.getPreferences(context).edit().putString("last_error", message).apply();
		postNotification(context, R.string.notification_backup_failed_title, message, failureType);
	}

	public static void notifyExactAlarmNeeded(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) return;
		notificationManager.createNotificationChannel(new NotificationChannel("scheduled_backups",
				context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
		// On API 33 and later, without POST_NOTIFICATIONS, the warning is dropped. The channel is
		// still created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) return;
		// A tap opens MainActivity with notification_action set to exact_alarm. Request code 403
		// keeps its PendingIntent separate from the result notification's 402.
		Intent action = new Intent(context, MainActivity.class)
				.putExtra("notification_action", "exact_alarm");
		Notification.Builder builder = new Notification.Builder(context, "scheduled_backups");
		builder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(R.string.notification_backup_failed_title))
				.setContentText(context.getString(R.string.schedule_exact_needed))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 403, action,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		notificationManager.notify(EXACT_ALARM_NOTIFICATION_ID, builder.build());
	}

	public static void postNotification(Context context, int titleRes, String message, String failureType) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			try {
				notificationManager.createNotificationChannel(new NotificationChannel("scheduled_backups",
						context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
				// Nothing is posted if notifications are off for the app, POST_NOTIFICATIONS is
				// denied on API 33 and later, or the channel's importance is set to none. When
				// canNotify is false, channel is forced to null and the method returns early.
				boolean canNotify = notificationManager.areNotificationsEnabled()
						&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
						|| context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
						== PackageManager.PERMISSION_GRANTED);
				NotificationChannel channel = canNotify ? notificationManager
						.getNotificationChannel("scheduled_backups") : null;
				if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
					return;
				notificationManager.notify(NOTIFICATION_ID, buildNotification(context, titleRes, message, failureType));
			} catch (SecurityException ignored) {
			}
		}
	}

	public static Notification buildNotification(Context context, int titleRes, String message, String failureType) {
		Intent open = new Intent(context, MainActivity.class);
		// failureType travels as notification_action so MainActivity can route the tap. With a
		// fixed request code and FLAG_UPDATE_CURRENT, the newest extra replaces the older one.
		if (failureType != null) open.putExtra("notification_action", failureType);
		Notification.Builder builder = new Notification.Builder(context, "scheduled_backups");
		return builder
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(titleRes))
				.setContentText(message)
				.setStyle(new Notification.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 402, open,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A null intent or any other action only reschedules the next backup.
		if (intent == null || !"com.example.libresmsbackup.RUN_SCHEDULED_BACKUP".equals(intent.getAction())) {
			BackupScheduler.scheduleNextBackup(context.getApplicationContext());
			return;
		}
		// Use the saved app language.
		Context appContext = BackupSettings.wrapLocale(context.getApplicationContext());
		// Scheduling comes before the work, so the next alarm exists even if this run fails. The
		// commit() below writes the attempt time synchronously before the work is handed off.
		BackupScheduler.scheduleNextBackup(appContext);
		// Run the backup in a job so it stays off the receiver's main thread.
		appContext.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).edit()
				.putLong("last_attempt", System.currentTimeMillis()).commit();
		JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler != null) {
			try {
				// The fixed job ID means scheduling again replaces a pending job instead of adding
				// a second one. The 1 ms latency and 1000 ms deadline make it run almost at once.
				JobInfo job = new JobInfo.Builder(4817,
						new ComponentName(appContext, ScheduledBackupJobService.class))
						.setMinimumLatency(1)
						.setOverrideDeadline(1000)
						.build();
				// Only RESULT_SUCCESS counts as a hand-off; any other result falls through to the
				// fallback.
				if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) return;
			} catch (RuntimeException ignored) {
				// Keep the receiver fallback below if the platform rejects the job.
			}
		}
		// goAsync keeps the broadcast alive after onReceive returns. finish() is in finally, so
		// the broadcast is released even if the backup throws.
		PendingResult pending = goAsync();
		backupExecutor.execute(new TaskRunnable(appContext, pending, 5));
	}
}
