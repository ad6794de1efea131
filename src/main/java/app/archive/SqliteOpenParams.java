/*
 * Sets SQLite journal mode MEMORY or synchronous mode OFF on an OpenParams builder and returns the
 * same builder for chaining.
 */
package app.archive;

public abstract class SqliteOpenParams {
    public static android.database.sqlite.SQLiteDatabase.OpenParams.Builder withMemoryJournal(android.database.sqlite.SQLiteDatabase.OpenParams.Builder builder) {
        return builder.setJournalMode("MEMORY");
    }

    public static android.database.sqlite.SQLiteDatabase.OpenParams.Builder withSyncOff(android.database.sqlite.SQLiteDatabase.OpenParams.Builder builder) {
        return builder.setSynchronousMode("OFF");
    }
}
