/*
 * One value class for two kinds of result, told apart by the last constructor argument. Kind 0 is a
 * finished backup: how many SMS, calls, MMS and RCS records it holds and how many attachments were
 * left out. Kind 1 is the retention setting: its mode and the keep, daily, weekly and monthly
 * counts. The fields of the other kind stay 0.
 */
package app.archive;

public final class BackupResult {
    public final int smsCount;
    public final int callCount;
    public final int mmsCount;
    public final int rcsCount;
    public final int omittedAttachments;
    public final int mode;
    public final int keepCount;
    public final int dailyCount;
    public final int weeklyCount;
    public final int monthlyCount;

    public BackupResult(int a, int b, int c, int d, int e, int kind) {
        boolean backup = kind == 0;
        this.smsCount = backup ? a : 0;
        this.callCount = backup ? b : 0;
        this.mmsCount = backup ? c : 0;
        this.rcsCount = backup ? d : 0;
        this.omittedAttachments = backup ? e : 0;
        this.mode = backup ? 0 : a;
        this.keepCount = backup ? 0 : b;
        this.dailyCount = backup ? 0 : c;
        this.weeklyCount = backup ? 0 : d;
        this.monthlyCount = backup ? 0 : e;
    }
}
