/*
 * Serves bytes from the range starting at position and running for length bytes of a FileChannel.
 * It uses positional reads, which leave the channel's own position untouched. Reads drain the
 * buffer, and fillBuffer refills it only when it is empty. If the file ends before the range does,
 * reading fails with EOFException.
 */
package app.backup2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** Reads a fixed byte range of a file channel through an 8 KB buffer. */
public final class ChannelInputStream extends InputStream {

    public final FileChannel channel;
    public final ByteBuffer buffer = ByteBuffer.allocate(8 * 1024);
    /**
     * Next file offset to read and range bytes not yet pulled into the buffer; the two advance
     * together on each fill.
     */
    public long position;
    public long remaining;

    /**
     * The buffer starts with limit 0, so the first read triggers a fill.
     */
    public ChannelInputStream(final long position, final long length, final FileChannel channel) {
        this.channel = channel;
        this.position = position;
        this.remaining = length;
        ((Buffer) buffer).limit(0);
    }

    public boolean fillBuffer() throws IOException {
        if (buffer.hasRemaining()) {
            return true;
        }
        if (remaining == 0) {
            return false;
        }
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit((int) Math.min(buffer.capacity(), remaining));
        // Zero-byte reads are retried. The limit set above keeps a fill inside the range, so 10000
        // remaining bytes fill 8192 and then 1808.
        while (true) {
            final int count = channel.read(buffer, position);
            if (count > 0) {
                position += count;
                remaining -= count;
                break;
            }
            if (count < 0) {
                throw new EOFException("incomplete staged attachment");
            }
        }
        ((Buffer) buffer).flip();
        return true;
    }

    @Override
    public int read(final byte[] target, final int offset, final int length) throws IOException {
        if (offset < 0 || length < 0 || offset > target.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        if (!fillBuffer()) {
            return -1;
        }
        // Returns only what is already buffered, so a call may give fewer bytes than asked even
        // before the range ends.
        final int count = Math.min(length, buffer.remaining());
        buffer.get(target, offset, count);
        return count;
    }

    @Override
    public int read() throws IOException {
        // Masking to 0..255 keeps bytes of 0x80 and above from looking like -1.
        return fillBuffer() ? buffer.get() & 0xFF : -1;
    }
}
