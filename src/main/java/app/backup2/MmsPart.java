/*
 * One MMS part read from a backup: its row, the "offset:length" range of its Base64 data in the
 * backup file (null when the part carries no data) and whether the backup left its data out.
 */
package app.backup2;

import android.content.ContentValues;

public final class MmsPart {
    public final ContentValues values;
    public final String dataBase64;
    public final boolean attachmentOmitted;

    public MmsPart(final ContentValues values, final String dataBase64,
            final boolean attachmentOmitted) {
        this.values = values;
        this.dataBase64 = dataBase64;
        this.attachmentOmitted = attachmentOmitted;
    }
}
