/*
 * Static helpers that choose a memory budget and pick the senders of recent or future-dated
 * messages by date.
 */
package app.archive;

import app.backup.Indexes;
import sms.backup.SmsEntry;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;

public abstract class DateFilters {

    /**
     * Returns 2 GiB when encrypted is false; otherwise it returns a quarter of the JVM max
     * heap capped at 512 MiB, so a 1 GiB max heap gives 256 MiB.
     */
    public static long memoryLimit(final boolean encrypted) {
        if (!encrypted) {
            return 2 * 1024 * 1024 * 1024L;
        }
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long javaHeapLimit = maxMemory / 4;
        return Math.min(512 * 1024 * 1024L, javaHeapLimit);
    }

    // Adds the address of every future-dated message and of the first listed message
    // in each of the last `days` periods (days, weeks or months).
    public static void collectExpired(final ArrayList<SmsEntry> allMessages, final HashSet<String> senders,
                                      final LocalDate now, final int days, final int periodType) {
        // Period indexes already credited. Only the first message met per index adds its sender,
        // so list order decides which sender counts.
        final HashSet<Long> visited = new HashSet<>();
        for (final SmsEntry message : allMessages) {
            final LocalDateTime msgDate = message.date;
            final String contact = message.address;
            final LocalDate msgDateTime = msgDate.toLocalDate();
            final long diff;
            // The result of Indexes.decrement picks the unit: 0 for days, 1 for calendar weeks, 2
            // for calendar months, and anything else falls back to days.
            switch (Indexes.decrement(periodType)) {
                case 0 -> diff = ChronoUnit.DAYS.between(msgDateTime, now);
                // Both dates snap to their Monday, so the count is in whole calendar weeks; a
                // Sunday message checked on the next Monday gives 1.
                case 1 -> diff = ChronoUnit.WEEKS.between(msgDateTime.with(DayOfWeek.MONDAY),
                    now.with(DayOfWeek.MONDAY));
                case 2 -> diff = ChronoUnit.MONTHS.between(YearMonth.from(msgDateTime), YearMonth.from(now));
                default -> diff = ChronoUnit.DAYS.between(msgDateTime, now);
            }
            // A negative diff means the message is dated after now; such senders are added
            // regardless of days and visited.
            if (diff < 0) {
                senders.add(contact);
            } else if (diff < days) {
                if (visited.add(diff)) {
                    senders.add(contact);
                }
            }
        }
    }
}
