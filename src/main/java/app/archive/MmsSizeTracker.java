/*
 * Tracks metadata size and part count for one MMS, and throws MetadataLimitException past 8 MiB
 * (8388608 bytes) or 4096 parts.
 */
package app.archive;

public final class MmsSizeTracker {
    private static final int STRING_METADATA_OVERHEAD = 25;
    private static final int MAX_METADATA_BYTES = 8 * 1024 * 1024;
    private static final int MAX_MMS_PARTS = 4096;
    public int partCount;
    public int totalBytes;

    public final void addBytes(int bytes) throws MetadataLimitException {
        // Comparing against the remaining room avoids int overflow: with totalBytes at 8388000, at
        // most 608 more bytes are accepted.
        if (bytes > MAX_METADATA_BYTES - totalBytes) {
            throw new MetadataLimitException("MMS metadata is too large");
        }
        totalBytes += bytes;
    }

    public final void addPart(String value) throws MetadataLimitException {
        // The count rises before the check, so a rejected part is still counted.
        if (++partCount > MAX_MMS_PARTS) {
            throw new MetadataLimitException("MMS has too many parts or addresses");
        }
        // Each part costs its character count plus 25, so "abc" adds 28.
        addBytes(value.length() + STRING_METADATA_OVERHEAD);
    }
}
