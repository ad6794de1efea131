/*
 * An IOException for a payload over the size limit; in the manual backup task, encrypted chooses
 * between two user messages.
 */
package app.archive;

import java.io.IOException;

public final class ArchiveTooLargeException extends IOException {
    public final boolean encrypted;
    public final boolean strict;

    public ArchiveTooLargeException(boolean encrypted, boolean strict) {
        super("archive payload exceeds the size limit");
        this.encrypted = encrypted;
        this.strict = strict;
    }
}
