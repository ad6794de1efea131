/*
 * Orders SmsEntry objects for sorting by casting raw Objects, so passing anything else throws
 * ClassCastException.
 */
package sms.backup;

import java.util.Comparator;

public final class TimestampComparator implements Comparator {
    // Newest date first; equal dates are ordered by address.
    @Override
    public final int compare(Object o1, Object o2) {
        SmsEntry a = (SmsEntry) o1;
        SmsEntry b = (SmsEntry) o2;

        // Arguments are swapped here to reverse the natural date order.
        int dateComparison = b.date.compareTo(a.date);

        return dateComparison != 0 ? dateComparison : a.address.compareTo(b.address);
    }
}
