/*
 * Encrypts every write with an already initialized Cipher and forwards the ciphertext to the
 * buffered sink. The final block (the tag for GCM) comes only from close(), so the output is
 * complete only after close; this stream closes the sink itself.
 */
package app.archive;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public final class EncryptingOutputStream extends OutputStream {
    public boolean closed;
    public final Cipher cipher;
    public final BufferedOutputStream sink;

    public EncryptingOutputStream(Cipher cipher, BufferedOutputStream sink) {
        this.cipher = cipher;
        this.sink = sink;
    }

    @Override
    public void write(int value) throws IOException {
        // Single bytes go through the array path, so the closed check applies to them too.
        this.write(new byte[]{(byte) value}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (this.closed) {
            throw new IOException("encrypted output is closed");
        }
        // update may return null or an empty array while the cipher buffers input; in that case
        // nothing is written yet.
        byte[] encrypted = this.cipher.update(bytes, offset, length);
        if (encrypted != null) {
            this.sink.write(encrypted);
        }
    }

    @Override
    public void flush() throws IOException {
        this.sink.flush();
    }

    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        // The flag is set first, so a second close does nothing and later writes fail even if
        // finishing threw.
        this.closed = true;
        try {
            OutputStream out = this.sink;
            try {
                // If doFinal or the write fails, the sink is still closed and its close errors are
                // attached as suppressed; security exceptions are rethrown as IOException.
                byte[] finalBytes = this.cipher.doFinal();
                out.write(finalBytes);
            } catch (Throwable throwable) {
                try {
                    out.close();
                } catch (Throwable suppressed) {
                    throwable.addSuppressed(suppressed);
                }
                throw throwable;
            }
            out.close();
        } catch (GeneralSecurityException e) {
            throw new IOException("could not finish archive encryption", e);
        }
    }
}
