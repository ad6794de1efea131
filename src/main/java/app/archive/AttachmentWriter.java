/*
 * Wraps an OutputStreamWriter that a JsonWriter writes into. Text passes through unchanged except
 * during writeDataBase64. That method briefly turns the write overrides into a capture buffer to
 * learn what JsonWriter emits before a string value, and writes that text minus the closing quote.
 * It then pipes the file through a Base64OutputStream and AttachmentStream to the inner writer,
 * and closes the string with a quote.
 */
package app.archive;

import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.JsonWriter;

import java.io.FileInputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * Output choke point for the backup JSON stream: ordinary text passes straight
 * through, and a single "dataBase64" attachment value is Base64-encoded in
 * fixed 24 KB chunks directly into the output stream - the file is never
 * encoded into a string or a Base64 byte array.
 */
public final class AttachmentWriter extends FilterWriter {

    /**
     * Non-null only while writeDataBase64 probes JsonWriter; while set, every write override
     * appends here instead of writing.
     */
    public StringBuilder capture;

    public AttachmentWriter(final OutputStreamWriter out) {
        super(out);
    }

    /**
     * Exposes FilterWriter's protected out field to AttachmentStream; stringOutputOf returns the
     * same writer.
     */
    public static Writer outputOf(final AttachmentWriter javaWriter) {
        return javaWriter.out;
    }

    public static Writer stringOutputOf(final AttachmentWriter javaWriter) {
        return javaWriter.out;
    }

    /**
     * The JsonWriter must write into this AttachmentWriter; otherwise nothing is captured and the
     * check below throws.
     */
    public void writeDataBase64(final JsonWriter json, final FileInputStream part) throws IOException {
        json.name("dataBase64");
        // Let JsonWriter emit its separators and an empty string, then keep all but the closing quote.
        capture = new StringBuilder();
        final String quoted;
        try {
            json.value("");
            quoted = capture.toString();
        } finally {
            // Cleared in finally so a failing json.value cannot leave the writer stuck in capture
            // mode.
            capture = null;
        }
        // The capture must end with the empty string's two quotes; if it is, say, :"" then writing
        // all but its last char leaves :" open for the data.
        if (!quoted.endsWith("\"\"")) {
            throw new IOException("cannot write backup attachment");
        }
        out.write(quoted, 0, quoted.length() - 1);
        final byte[] chunk = new byte[24 * 1024];
        // NO_WRAP keeps line breaks out of the string value; closing the encoder at the end of the
        // try flushes the final padded group, and AttachmentStream keeps OutputStream's no-op
        // close, so the inner writer stays open.
        try (Base64OutputStream encoder =
                 new Base64OutputStream(new AttachmentStream(this), Base64.NO_WRAP)) {
            int count;
            while ((count = part.read(chunk)) != -1) {
                encoder.write(chunk, 0, count);
            }
        } finally {
            // Wipes the copied attachment bytes from the chunk whether encoding finished or
            // failed.
            Arrays.fill(chunk, (byte) 0);
        }
        // Written only after the encoder has closed, so any padding lands inside the quotes.
        out.write('"');
    }

    @Override
    public void write(final int c) throws IOException {
        if (capture == null) {
            out.write(c);
        } else {
            capture.append((char) c);
        }
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException {
        if (capture == null) {
            out.write(cbuf, off, len);
        } else {
            capture.append(cbuf, off, len);
        }
    }

    @Override
    public void write(final String str, final int off, final int len) throws IOException {
        if (capture == null) {
            out.write(str, off, len);
        } else {
            // StringBuilder.append(CharSequence, start, end) takes an end index, hence off + len.
            capture.append(str, off, off + len);
        }
    }
}
