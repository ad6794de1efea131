/*
 * Holds an open archive file and its manifest, which is read once at construction, and runs a
 * restore from them through BackupRestorer. restore and close are synchronized, so a close from
 * another thread waits for a running restore, and a restore after close throws. The session closes
 * the FileInputStream at most once.
 */
package app.archive;

import app.backup.CharReader;

import android.content.Context;
import android.util.JsonReader;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import app.backup2.BackupManifest;
import app.backup2.BackupRestorer;
import app.backup2.DigestLedger;
import app.backup2.RestoreCounts;

public final class RestoreSession implements Closeable {
    public final FileInputStream file;
    public final BackupManifest recordCounts;
    public final boolean encrypted;
    public boolean closed;

    public RestoreSession(FileInputStream file, boolean encrypted) throws IOException {
        this.file = file;
        // A manifest read failure throws here, before any session exists, and the file stays open
        // for the caller to handle.
        this.recordCounts = BackupRestorer.readBackupManifest(file.getChannel());
        this.encrypted = encrypted;
    }

    public final synchronized RestoreCounts restore(Context context,
                                                    boolean restoreMessages,
                                                    boolean restoreCalls,
                                                    CharReader progress) throws IOException {
        if (closed) {
            throw new IOException("restore session is closed");
        }
        FileChannel channel = file.getChannel();
        BackupManifest manifest = recordCounts;
        // Reads the manifest from the channel again if the constructor's read returned null.
        if (manifest == null) {
            manifest = BackupRestorer.readBackupManifest(channel);
        }
        // The reader and the ledger are closed after each restore, whether it returns or throws;
        // the file stays open.
        try (JsonReader backup = BackupRestorer.openBackupReader(channel);
             DigestLedger digests = new DigestLedger(context)) {
            return BackupRestorer.restoreBackup(
                    context, backup, channel, digests,
                    restoreMessages, restoreCalls,
                    restoreMessages, restoreMessages,
                    manifest, progress);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // Close errors are ignored, since closed is already set.
            file.close();
        } catch (IOException ignored) {
        }
    }
}
