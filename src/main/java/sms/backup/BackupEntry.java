/*
 * Immutable pair of a backup name and its date, ordered by TimestampComparator.
 */
package sms.backup;

import java.time.LocalDateTime;

public final class BackupEntry {
    public final String name;
    public final LocalDateTime date;

    public BackupEntry(String name, LocalDateTime date) {
        this.name = name;
        this.date = date;
    }
}
