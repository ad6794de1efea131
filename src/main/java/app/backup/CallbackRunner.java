/*
 * Runs every registered restore callback when kind is non-zero; kind 0 does nothing.
 */
package app.backup;

public final class CallbackRunner implements Runnable {
    public final int kind;

    public CallbackRunner(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                break;
            }
            default: {
                // Iterates the shared static HashSet, so callbacks run in no fixed order.
                for (Runnable callback : RestoreSession.callbacks) {
                    callback.run();
                }
                break;
            }
        }
    }
}
