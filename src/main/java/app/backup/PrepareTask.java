/*
 * Runs on the main thread after the encryption check and decides the next restore state.
 */
package app.backup;

import android.content.Context;

import java.util.concurrent.Executor;

public final class PrepareTask implements Runnable {
    public final RestoreSession session;
    public final boolean enc;
    public final Context context;
    public final Executor executor;

    public PrepareTask(RestoreSession session, boolean enc, Context context, Executor executor) {
        this.session = session;
        this.enc = enc;
        this.context = context;
        this.executor = executor;
    }

    @Override
    public void run() {
        RestoreSession s = session;
        // An aborted session is left unchanged.
        if (s.aborted) return;
        if (enc) {
            // Encrypted archives stop at state 2 to wait for a password, which ClickAction kind 0
            // later supplies.
            s.state = 2;
            s.runCallback();
            return;
        }
        // Unencrypted archives go straight to state 3 and load with an empty password on
        // the restore executor.
        char[] pw = new char[0];
        s.state = 3;
        s.runCallback();
        LoadTask task = new LoadTask(s, context, pw, 1);
        executor.execute(task);
    }
}
