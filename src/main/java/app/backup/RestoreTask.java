/*
 * Runs the restore itself on a background thread and reports back through the session's
 * main-thread handler. The archive stage is closed whether restore returns or throws. An exception
 * logs an event and posts ActivityAction kind 6, which ends the session with a generic error. On
 * success it records outcome preferences and posts the counts for display.
 */
package app.backup;

import android.content.Context;
import android.os.Handler;

import app.backup2.RestoreCounts;

import com.solnorel.libresmsbackup.MainActivity;

public final class RestoreTask implements Runnable {
    public final RestoreSession session;
    public final app.archive.RestoreSession source;
    public final Context context;
    public final boolean restoreMessages;
    public final boolean restoreCalls;

    public RestoreTask(RestoreSession session, app.archive.RestoreSession source, Context context, boolean restoreMessages, boolean restoreCalls) {
        this.session = session;
        this.source = source;
        this.context = context;
        this.restoreMessages = restoreMessages;
        this.restoreCalls = restoreCalls;
    }

    @Override
    public void run() {
        app.archive.RestoreSession src = this.source;
        RestoreSession s = this.session;
        Handler main = s.handler;
        long[] up = {0};
        RestoreCounts counts;
        try {
            // try-with-resources closes the archive stage before any result or error is handled.
            try (src) {
                counts = src.restore(context, restoreMessages, restoreCalls, new CharReader(s, up));
            }
        } catch (Exception ex) {
            BackupSettings.logEvent(context, "execution_failed");
            main.post(new ActivityAction(s, 6));
            return;
        }
        // A fully successful restore clears any stored last error; any failed record logs
        // records_failed instead.
        if (counts.failed == 0) {
            context.getSharedPreferences("scheduled_backup", MainActivity.MODE_PRIVATE)
                    .edit().remove("last_restore_error").apply();
        } else {
            BackupSettings.logEvent(context, "records_failed");
        }
        // When messages were restored, the switch-back reason becomes restore when no record failed,
        // and restricted otherwise.
        if (restoreMessages) {
            context.getSharedPreferences("restore_sms_role", MainActivity.MODE_PRIVATE)
                    .edit().putString("switch_back_reason",
                            counts.failed == 0
                                    ? "restore" : "restricted").apply();
        }
        main.post(new TaskRunnable(s, counts, 2));
    }
}
