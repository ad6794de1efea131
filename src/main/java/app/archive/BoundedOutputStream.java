/*
 * Caps the total bytes written to the wrapped stream. It throws ArchiveTooLargeException with the
 * encrypted flag before an over-limit write reaches that stream.
 */
package app.archive;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Output stream that fails once more than the given number of bytes would be written. */
public final class BoundedOutputStream extends FilterOutputStream {

    public final boolean encrypted;
    public long remaining;

    public BoundedOutputStream(final OutputStream out, final long limit, final boolean encrypted) {
        super(out);
        this.encrypted = encrypted;
        remaining = limit;
    }

    @Override
    public void write(final int b) throws IOException {
        if (remaining < 1) {
            throw new ArchiveTooLargeException(encrypted, false);
        }
        remaining -= 1;
        out.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // An oversized array write is rejected whole, not truncated. A write of exactly the
        // remaining count is allowed and leaves remaining at 0.
        if (len > remaining) {
            throw new ArchiveTooLargeException(encrypted, false);
        }
        remaining -= len;
        out.write(b, off, len);
    }
}
