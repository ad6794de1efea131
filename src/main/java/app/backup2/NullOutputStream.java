/*
 * Drops every byte written to it; used where only a check or a digest of the bytes is wanted.
 */
package app.backup2;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {

    @Override
    public void write(final int value) {
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int length) {
    }
}
