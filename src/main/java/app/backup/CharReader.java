/*
 * Serves the characters of a JsonBackupReader's token one at a time, using the first element of a
 * shared int array as the cursor.
 */
package app.backup;

import app.backup2.ByteSource;
import app.backup2.JsonBackupReader;

public final class CharReader implements ByteSource {
    public final Object source;
    public final Object position;

    public CharReader(Object source, Object position) {
        this.source = source;
        this.position = position;
    }

    @Override
    public int read() {
        JsonBackupReader token = (JsonBackupReader) source;
        int[] i = (int[]) position;
        // The cursor advances only while characters remain; after the last one, -1 marks the end.
        if (i[0] < token.token.length()) {
            return token.token.charAt(i[0]++);
        }
        return -1;
    }
}
