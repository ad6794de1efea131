/*
 * Filters raw JSON string text down to Base64 characters for a decoder. A plain character outside
 * A-Z, a-z, 0-9, '+', '/' and '=' is skipped. A backslash escape is decoded through escapeSource
 * and kept only if the result is such a character.
 */
package app.backup2;

import java.io.IOException;
import java.io.InputStream;

/** Yields only Base64 alphabet characters of a JSON string, resolving its escapes. */
public final class EscapedStringStream extends InputStream {

    public final ChannelInputStream source;
    public final StreamByteSource escapeSource;

    public EscapedStringStream(final ChannelInputStream source, final StreamByteSource escapeSource) {
        this.source = source;
        this.escapeSource = escapeSource;
    }

    @Override
    public int read() throws IOException {
        while (true) {
            final int value = source.read();
            // A negative value from source passes through as end of stream.
            if (value != '\\') {
                if (value < 0 || value == '=' || value == '+' || value == '/'
                    || value >= 'A' && value <= 'Z' || value >= 'a' && value <= 'z'
                    || value >= '0' && value <= '9') {
                    return value;
                }
                continue;
            }
            final int escaped = JsonBackupReader.readEscape(escapeSource);
            if (escaped < 0 || escaped == '=' || escaped == '+' || escaped == '/'
                || escaped >= 'A' && escaped <= 'Z'
                || escaped >= 'a' && escaped <= 'z'
                || escaped >= '0' && escaped <= '9') {
                return escaped;
            }
        }
    }
}
