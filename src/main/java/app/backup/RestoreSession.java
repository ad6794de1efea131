/*
 * Holds the state of one restore run and the process-wide record of which run is active.
 * Background tasks post back through this session's main-thread handler, change state, progress
 * and counts, then call runCallback so the display can redraw from these fields. claimActive must
 * succeed before a run owns the active slot, and finish releases it and notifies the
 * static callbacks. handleFailure turns an exception into a message and an event name, then ends
 * the run.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.backup2.RestoreCounts;

import com.solnorel.libresmsbackup.R;

import java.util.HashSet;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;

public final class RestoreSession {
    /**
     * Set by claimActive and cleared by finish.
     */
    public static RestoreSession active;
    public boolean paused;
    public app.archive.RestoreSession result;
    public final Uri uri;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean switchedBack;
    /**
     * Starts at 1; code here sets 2 when a password is needed, 3 while loading and 11 on error.
     */
    public int state = 1;
    public int progress;
    public int total;
    public long startTime;
    public RestoreCounts counts;
    public boolean restoreCalls;
    public boolean restoreMessages;
    public int errorCode;
    public boolean failed;
    public boolean aborted;
    /**
     * Shared by all sessions; posted to run through CallbackRunner when the active session ends
     * with an error.
     */
    public static final HashSet<Runnable> callbacks = new HashSet<>();
    public Runnable onDone;

    public RestoreSession(Uri uri) {
        this.uri = uri;
    }

    public static boolean isActive() {
        return active != null;
    }

    public boolean claimActive(SharedPreferences prefs, String prevPackage) {
        RestoreSession other = active;
        // Claiming again by the current holder succeeds without touching preferences.
        if (other == this) return true;

        if (other != null) return false;
        // Switch-back data is written with commit before the session becomes active, so if the
        // write fails nothing is claimed; the reason starts as restore_failed.
        SharedPreferences.Editor edit = prefs.edit().putBoolean("switch_back_pending", true)
                .putString("switch_back_reason", "restore_failed");
        if (prevPackage != null) edit.putString("previous_package", prevPackage);
        if (!edit.commit()) return false;

        active = this;
        switchedBack = true;
        return true;
    }

    public void runCallback() {
        Runnable cb = onDone;
        if (cb != null) cb.run();
    }

    public void finish(int errorCode) {
        if (active == this) {
            active = null;
            CallbackRunner r = new CallbackRunner(1);
            // Callbacks are posted rather than run here, so they run later on the main thread.
            handler.post(r);
        }
        // An aborted session still gives up the active slot but keeps its state.
        if (aborted) return;
        this.errorCode = errorCode;
        state = 11;
        runCallback();
    }

    public void handleFailure(Context context, Exception e) {
        Throwable t;
        if (aborted) return;
        failed = true;
        String event;
        int msg;
        if (e instanceof app.archive.ArchiveTooLargeException large) {
            msg = large.strict
                    ? R.string.restore_error_encrypted_too_large
                    : R.string.restore_error_archive_too_large;
            event = large.encrypted ? "encrypted_archive_too_large" : "archive_too_large";
        } else {
            // Walks the cause chain, so a wrapped AEADBadTagException or BadPaddingException is
            // still reported as a wrong password.
            for (t = e; t != null; t = t.getCause()) {
                if (t instanceof AEADBadTagException || t instanceof BadPaddingException) {
                    msg = R.string.error_wrong_password;
                    event = "authentication_failed";
                    BackupSettings.logEvent(context, event);
                    finish(msg);
                    return;
                }
            }
            // Any other exception gets the no-source message and the inspection_failed event.
            msg = R.string.error_no_source;
            event = "inspection_failed";
        }
        BackupSettings.logEvent(context, event);
        finish(msg);
    }
}
