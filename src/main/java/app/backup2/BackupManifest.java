/*
 * What a backup holds, as readBackupManifest counts it: records per section and the date range of
 * the SMS and call rows, which bounds the rows hashed from the providers before a restore.
 */
package app.backup2;

public final class BackupManifest {
    public int smsCount;
    public int callCount;
    public int mmsCount;
    public int rcsCount;
    public long smsMinDate;
    public long smsMaxDate;
    public long callMinDate;
    public long callMaxDate;
}
