/*
 * Wraps a DataInputStream and counts bytes read against a budget. When a byte beyond the budget
 * actually arrives, it throws ArchiveTooLargeException built from the encrypted and strict flags.
 * Closing closes the wrapped stream.
 */
package app.archive;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream that fails once more than the given number of bytes has been read. */
public final class BoundedInputStream extends InputStream {

    public final DataInputStream stream;
    public final boolean encrypted;
    public final boolean strict;
    public long remaining;

    public BoundedInputStream(final long limit, final DataInputStream stream,
                              final boolean encrypted, final boolean strict) {
        this.stream = stream;
        this.encrypted = encrypted;
        this.strict = strict;
        remaining = limit;
    }

    @Override
    public int read() throws IOException {
        final int value = stream.read();
        // End of stream is returned before the budget check, so input exactly as long as the limit
        // ends normally.
        if (value == -1) {
            return value;
        }
        if (remaining < 1) {
            throw new ArchiveTooLargeException(encrypted, strict);
        }
        remaining -= 1;
        return value;
    }

    @Override
    public int read(final byte[] buf, final int off, final int len) throws IOException {
        // Asks for at most one byte more than remains, so overflow is seen without reading
        // further. For example, with limit 10 and 10 bytes already read, remaining is 0 and the
        // call requests 1 byte; any byte that comes back throws.
        final int count = stream.read(buf, off, (int) Math.min(len, remaining + 1));
        if (count <= 0) {
            return count;
        }
        if (count > remaining) {
            throw new ArchiveTooLargeException(encrypted, strict);
        }
        remaining -= count;
        return count;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
