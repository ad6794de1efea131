/*
 * Background work for the two loading steps of a restore, chosen by mode. Mode 0 reads the
 * session's URI to check whether the archive is encrypted, then posts a PrepareTask with that
 * answer and the executor to use next. Any other mode opens the restore stage with the given
 * password and posts the result, or posts an error. Every path reports back by posting to the
 * session's main-thread handler rather than touching the session from this thread.
 */
package app.backup;

import android.content.Context;
import android.os.Handler;

import app.archive.ArchiveFormat;
import app.archive.SmsBackup;

import java.io.InputStream;
import java.util.concurrent.Executor;

public final class LoadTask implements Runnable {
    public final int mode;
    public final RestoreSession session;
    public final Context context;
    public final Object payload;

    public LoadTask(RestoreSession session, Context context, Object payload, int mode) {
        this.mode = mode;
        this.session = session;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Executor executor = (Executor) payload;
                RestoreSession s = this.session;
                Handler main = s.handler;
                boolean enc;
                try {
                    // try-with-resources closes the stream after the check, including when the
                    // check throws.
                    try (InputStream in = context.getContentResolver().openInputStream(s.uri)) {
                        enc = ArchiveFormat.isEncryptedArchive(in);
                    }
                } catch (Exception ex) {
                    main.post(new ShowErrorRunnable(s, context, ex, 1));
                    // Returning here keeps a PrepareTask from being posted after an error.
                    return;
                }
                main.post(new PrepareTask(s, enc, context, executor));
                break;
            }
            default: {
                // In this mode payload must be a char array; PrepareTask passes an empty one for
                // unencrypted archives.
                char[] pw = (char[]) payload;
                RestoreSession s = this.session;
                Handler main = s.handler;
                try {
                    app.archive.RestoreSession rs =
                            SmsBackup.openRestoreStage(context, s.uri,
                                    pw);
                    main.post(new TaskRunnable(s, rs, 3));
                } catch (Exception ex) {
                    main.post(new ShowErrorRunnable(s, context, ex, 0));
                }
                break;
            }
        }
    }
}
