/*
 * IOException for MMS metadata limits; the manual backup task maps it to its own message.
 */
package app.archive;

import java.io.IOException;

public final class MetadataLimitException extends IOException {
    public MetadataLimitException(String message) {
        super(message);
    }
}
