/*
 * Adapts a byte-writing encoder to the character Writer wrapped by an AttachmentWriter. It writes
 * to that inner writer directly, so the encoded data never passes through AttachmentWriter's own
 * write overrides or its capture buffer.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Passes the Base64 encoder's output straight to the writer's underlying stream as ASCII text.
public final class AttachmentStream extends OutputStream {

    public final AttachmentWriter out;

    public AttachmentStream(final AttachmentWriter out) {
        this.out = out;
    }

    @Override
    public void write(final int b) throws IOException {
        AttachmentWriter.outputOf(out).write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // Base64 output is plain ASCII, so each byte becomes exactly one char.
        AttachmentWriter.stringOutputOf(out).write(
            new String(b, off, len, StandardCharsets.US_ASCII));
    }
}
