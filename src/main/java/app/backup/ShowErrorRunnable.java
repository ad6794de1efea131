/*
 * Holds a session, context and exception so a failure can be reported when the runnable runs. Both
 * kinds make the same call, session.handleFailure(context, error), so kind does not change
 * behaviour.
 */
package app.backup;

import android.content.Context;

// Hands a failure to the restore session once posted.
public final class ShowErrorRunnable implements Runnable {
    public final int kind;
    public final RestoreSession session;
    public final Context context;
    public final Exception error;

    public ShowErrorRunnable(RestoreSession session, Context context, Exception error, int kind) {
        this.kind = kind;
        this.session = session;
        this.context = context;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                session.handleFailure(context, error);
                return;

            default:
                session.handleFailure(context, error);
        }
    }
}
