/*
 * Copies a progress count and its maximum into a RestoreSession, then fires the session's
 * completion callback so the display can update.
 */
package app.backup;

public final class ProgressUpdate implements Runnable {
    public final RestoreSession session;
    public final int progress;
    public final int max;

    public ProgressUpdate(RestoreSession session, int progress, int max) {
        this.session = session;
        this.progress = progress;
        this.max = max;
    }

    @Override
    public void run() {
        session.progress = progress;
        session.total = max;
        session.runCallback();
    }
}
