/*
 * Orders BackupEntry objects for sorting.
 */
package sms.backup;

import java.util.Comparator;

public final class TimestampComparator implements Comparator<BackupEntry> {
    // Newest date first; equal dates are ordered by name.
    @Override
    public final int compare(BackupEntry a, BackupEntry b) {

        // Arguments are swapped here to reverse the natural date order.
        int dateComparison = b.date.compareTo(a.date);

        return dateComparison != 0 ? dateComparison : a.name.compareTo(b.name);
    }
}
