/*
 * Scratch database of one restore. restore_keys holds digests of what the device already has, by
 * scope (1 SMS rows, 2 call rows, 3 MMS content digests with a copy count, 4 base digests already
 * fingerprinted, 5 base digests of MMS on the device); mms_candidates maps an MMS base digest to
 * the local message ids that carry it. The file lives in the cache folder and is deleted on close.
 */
package app.backup2;

import app.archive.SqliteOpenParams;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class DigestLedger implements Closeable {
    public final SQLiteDatabase db;
    private final File file;

    public DigestLedger(final Context context) throws IOException {
        file = File.createTempFile("libresmsbackup-ledger-", ".db", context.getCacheDir());
        SQLiteDatabase opened = null;
        try {
            opened = SQLiteDatabase.openDatabase(file, SqliteOpenParams.withSyncOff(
                    SqliteOpenParams.withMemoryJournal(new SQLiteDatabase.OpenParams.Builder()
                            .addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY))).build());
            opened.execSQL("CREATE TABLE restore_keys (scope INTEGER NOT NULL, "
                    + "digest TEXT NOT NULL, copies INTEGER NOT NULL DEFAULT 1, "
                    + "UNIQUE(scope, digest))");
            opened.execSQL("CREATE TABLE mms_candidates (digest TEXT NOT NULL, "
                    + "id INTEGER NOT NULL, UNIQUE(digest, id))");
        } catch (RuntimeException e) {
            if (opened != null) opened.close();
            SQLiteDatabase.deleteDatabase(file);
            throw new IOException("restore ledger unavailable", e);
        }
        db = opened;
    }

    public void record(final int scope, final String digest) {
        db.execSQL("INSERT OR IGNORE INTO restore_keys (scope, digest) VALUES (?, ?)",
                new Object[] {scope, digest});
    }

    public boolean contains(final int scope, final String digest) {
        try (Cursor cursor = db.rawQuery(
                "SELECT 1 FROM restore_keys WHERE scope = ? AND digest = ? LIMIT 1",
                new String[] {Integer.toString(scope), digest})) {
            return cursor.moveToFirst();
        }
    }

    @Override
    public void close() {
        db.close();
        SQLiteDatabase.deleteDatabase(file);
    }
}
