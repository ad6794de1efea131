/*
 * Outcome of one restore: records written per kind, records already on the device and records
 * that could not be written.
 */
package app.backup2;

public final class RestoreCounts {
    public int smsRestored;
    public int callsRestored;
    public int mmsRestored;
    public int rcsRestored;
    public int skipped;
    public int failed;
}
