/*
 * Runs one of six jobs chosen by kind, and casts target and payload to whatever that kind expects,
 * so a mismatched pair fails with a ClassCastException when run. Kind 0 writes a manual backup
 * into the chosen document, records the outcome in the "scheduled_backup" preferences and posts
 * either kind 1 or a BackupFailureRunnable to the UI thread. Kind 1 reports the result and may ask
 * to hand the SMS role back. Kinds 2 and 3 move restore outcomes into a RestoreSession. Kind 4
 * and the default case run the scheduled backup inside a job or a broadcast and signal completion
 * in a finally block.
 */
package app.backup;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;
import com.solnorel.libresmsbackup.ScheduledBackupJobService;
import com.solnorel.libresmsbackup.ScheduledBackupReceiver;

import app.archive.ArchiveTooLargeException;
import app.archive.BackupResult;
import app.archive.MetadataLimitException;
import app.archive.SmsBackup;
import app.backup2.RestoreCounts;

// Runs one of several background or UI-thread tasks, selected by kind.
public final class TaskRunnable implements Runnable {
    /**
     * Selects the case in run(); any value other than 0 to 4 falls through to the
     * broadcast-receiver case.
     */
    public final int kind;
    public final Object target;
    /**
     * The type depends on kind: a one-element Uri array for 0, a BackupResult for 1, RestoreCounts
     * for 2, a RestoreSession for 3, JobParameters for 4 and a PendingResult otherwise.
     */
    public final Object payload;

    public TaskRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                // The Uri returned by publishBackupFile is stored back into slot 0, and the failure
                // path deletes whatever slot 0 holds at that point.
                Uri[] targetDocument = (Uri[]) this.payload;
                long attemptedAt = System.currentTimeMillis();
                // The attempt time is saved before any work, so it is recorded even when the
                // backup fails, and it is later handed to the error runnable.
                activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).edit()
                        .putLong("manual_last_attempt", attemptedAt).apply();
                Exception failure;
                try {
                    char[] password = BackupSettings.isEncryptionEnabled(activity)
                            ? BackupSettings.loadPassword(activity)
                            : null;
                    // With encryption on and no stored password, this IllegalStateException takes
                    // the failure path and ends up as the generic error text, because only the
                    // exception types tested below get their own messages.
                    if (BackupSettings.isEncryptionEnabled(activity) && password == null) {
                        throw new IllegalStateException(activity.getString(R.string.encryption_password_missing));
                    }
                    BackupResult result = SmsBackup.createBackup(activity, targetDocument[0], password,
                            BackupSettings.isEncryptionEnabled(activity), BackupSettings.hasSmsScope(activity),
                            BackupSettings.hasCallLogScope(activity), BackupSettings.includesRestrictedMessages(activity));
                    targetDocument[0] = BackupScheduler.publishBackupFile(activity, targetDocument[0]);
                    // Success clears any earlier error message and records how many attachments
                    // were left out, the same count that kind 1 checks.
                    activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).edit()
                            .putLong("manual_last_success", System.currentTimeMillis())
                            .putInt("manual_last_omitted_attachments", result.omittedAttachments)
                            .remove("manual_last_error")
                            .apply();
                    try {
                        BackupScheduler.pruneOldBackups(activity);
                    } catch (Exception ignored) {
                        // Follow-up work must not turn a finished backup into a failure.
                    }
                    // The UI work goes to kind 1 on the UI thread, with the same activity and
                    // result.
                    activity.runOnUiThread(new TaskRunnable(activity, result, 1));
                    return;
                } catch (Exception e) {
                    failure = e;
                }
                // Remove the incomplete backup document.
                try {
                    // A failed delete is ignored, so the error is still recorded and shown.
                    DocumentsContract.deleteDocument(activity.getContentResolver(), targetDocument[0]);
                } catch (Exception ignored) {
                }
                String message;
                // The size-limit message depends on whether the archive was encrypted; metadata
                // limits and SMS restriction get their own texts, and everything else gets the
                // generic one.
                if (failure instanceof ArchiveTooLargeException) {
                    message = activity.getString(((ArchiveTooLargeException) failure).encrypted
                            ? R.string.backup_error_encrypted_too_large
                            : R.string.backup_error_archive_too_large);
                } else if (failure instanceof MetadataLimitException) {
                    message = activity.getString(R.string.backup_error_metadata_limit);
                } else {
                    message = activity.getString(failure instanceof BackupException
                            ? R.string.error_sms_restricted
                            : R.string.error_generic);
                }
                // Only the localized message is stored, never the exception's own detail.
                activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).edit()
                        .putString("manual_last_error", message).apply();
                activity.runOnUiThread(new BackupFailureRunnable(activity, message, attemptedAt));
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                BackupResult result = (BackupResult) this.payload;
                String summary = BackupSettings.describeResult(activity, result);
                activity.showBackupStatus(summary, false);
                int omitted = result.omittedAttachments;
                // A nonzero omitted count adds a notice with the full summary, and it also
                // switches the toast title.
                if (omitted > 0) {
                    activity.showNotice(activity.getString(R.string.backup_saved_with_omissions), summary);
                }
                Toast.makeText(activity,
                        activity.getString(omitted == 0
                                ? R.string.notice_backup_complete_title
                                : R.string.backup_saved_with_omissions),
                        Toast.LENGTH_SHORT).show();
                // The role is handed back only when the setting asks for it, no restore is in
                // progress, and the activity both took the role and still holds it.
                if (BackupSettings.includesRestrictedMessages(activity) && !RestoreSession.isActive()
                        && activity.smsRoleTaken && activity.isDefaultSmsApp()) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("restore_sms_role", Context.MODE_PRIVATE)
                            .edit().putBoolean("switch_back_pending", true)
                            .putString("switch_back_reason", "backup");
                    String previousPackage = activity.previousSmsPackage;
                    // previous_package is written only when it is known; otherwise any value
                    // already stored under that key stays as it is.
                    if (previousPackage != null) {
                        editor.putString("previous_package", previousPackage);
                    }
                    editor.apply();
                    activity.requestSmsRoleSwitchBack();
                }
                return;
            }
            case 2: {
                RestoreSession session = (RestoreSession) this.target;
                RestoreCounts restoreCounts = (RestoreCounts) this.payload;
                session.counts = restoreCounts;
                // 0 means no error: the counts are shown.
                session.finish(0);
                return;
            }
            case 3: {
                RestoreSession session = (RestoreSession) this.target;
                app.archive.RestoreSession restore = (app.archive.RestoreSession) this.payload;
                // If the controller was aborted while the session was opening, the session is
                // closed here and not kept, which releases its file.
                if (session.aborted) {
                    restore.close();
                } else {
                    session.result = restore;
                    // Messages are SMS, MMS and RCS: manifest counts sms 0, mms 3, rcs 0 and calls 0
                    // give restoreMessages true and restoreCalls false, so state becomes 4 and the
                    // callback runs.
                    boolean restoreMessages = restore.recordCounts.smsCount + restore.recordCounts.mmsCount
                            + restore.recordCounts.rcsCount > 0;
                    session.restoreMessages = restoreMessages;
                    boolean restoreCalls = restore.recordCounts.callCount > 0;
                    session.restoreCalls = restoreCalls;
                    if (restoreMessages || restoreCalls) {
                        session.state = 4;
                        session.runCallback();
                    } else {
                        // With no records of either kind the restore ends with restore_no_records,
                        // although result already holds the session.
                        session.finish(R.string.restore_no_records);
                    }
                }
                return;
            }
            case 4: {
                ScheduledBackupJobService service = (ScheduledBackupJobService) this.target;
                JobParameters params = (JobParameters) this.payload;
                try {
                    ScheduledBackupReceiver.runScheduledBackup(BackupSettings.wrapLocale(service.getApplicationContext()));
                } finally {
                    // jobFinished is called even if the backup throws, and it asks for a
                    // reschedule only when this thread was interrupted.
                    service.jobFinished(params, Thread.currentThread().isInterrupted());
                }
                return;
            }
            default: {
                Context context = (Context) this.target;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.payload;
                PowerManager.WakeLock wakeLock = null;
                try {
                    // If the power manager is null, the backup runs without a wake lock.
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LibreSmsBackup:scheduled");
                        // The timeout is 10 × 60 × 1000 = 600000 ms, after which the system drops
                        // the lock; that is why isHeld is checked before release.
                        wakeLock.acquire(10L * 60L * 1000L);
                    }
                    ScheduledBackupReceiver.runScheduledBackup(context);
                } finally {
                    if (wakeLock != null) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                    // finish() always runs, so the broadcast's pending result completes even when
                    // the backup throws.
                    pendingResult.finish();
                }
                return;
            }
        }
    }
}
