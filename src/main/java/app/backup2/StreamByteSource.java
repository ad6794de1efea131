/*
 * Lets escape decoding read directly from a ChannelInputStream's file range, returning -1 once the
 * range is used up.
 */
package app.backup2;

import java.io.IOException;

public final class StreamByteSource implements ByteSource {

    public final ChannelInputStream source;

    public StreamByteSource(final ChannelInputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }
}
