/*
 * Supplies single characters to JsonBackupReader.readEscape, one read per call.
 */
package app.backup2;

import java.io.IOException;

public interface ByteSource {
    int read() throws IOException;
}
