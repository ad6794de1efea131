/*
 * Static helpers that choose a memory budget and pick the backups to keep by date.
 */
package app.archive;

import app.backup.Indexes;
import sms.backup.BackupEntry;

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

    // Adds the name of every future-dated backup and of the first listed backup
    // in each of the last `count` periods (days, weeks or months).
    public static void collectKept(final ArrayList<BackupEntry> backups, final HashSet<String> keep,
                                   final LocalDate now, final int count, final int periodType) {
        // Period indexes already credited. Only the first message met per index adds its sender,
        // so list order decides which sender counts.
        final HashSet<Long> visited = new HashSet<>();
        for (final BackupEntry backup : backups) {
            final LocalDateTime time = backup.date;
            final String name = backup.name;
            final LocalDate date = time.toLocalDate();
            final long diff;
            // The result of Indexes.decrement picks the unit: 0 for days, 1 for calendar weeks, 2
            // for calendar months, and anything else falls back to days.
            switch (Indexes.decrement(periodType)) {
                case 0 -> diff = ChronoUnit.DAYS.between(date, now);
                // Both dates snap to their Monday, so the count is in whole calendar weeks; a
                // Sunday backup checked on the next Monday gives 1.
                case 1 -> diff = ChronoUnit.WEEKS.between(date.with(DayOfWeek.MONDAY),
                    now.with(DayOfWeek.MONDAY));
                case 2 -> diff = ChronoUnit.MONTHS.between(YearMonth.from(date), YearMonth.from(now));
                default -> diff = ChronoUnit.DAYS.between(date, now);
            }
            // A negative diff means the backup is dated after now; such backups are kept
            // regardless of count and visited.
            if (diff < 0) {
                keep.add(name);
            } else if (diff < count) {
                if (visited.add(diff)) {
                    keep.add(name);
                }
            }
        }
    }
}
