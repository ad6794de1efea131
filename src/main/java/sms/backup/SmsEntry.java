/*
 * Immutable pair of an address and a date, ordered by TimestampComparator.
 */
package sms.backup;

import java.time.LocalDateTime;

public final class SmsEntry {
    public final String address;
    public final LocalDateTime date;

    public SmsEntry(String address, LocalDateTime date) {
        this.address = address;
        this.date = date;
    }
}
