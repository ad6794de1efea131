/*
 * Content digests that recognise an MMS already on the device. A message's digest covers its
 * address rows and its parts (the part columns that survive a backup and a restore, plus a digest
 * of the part's bytes where it has any), each list sorted and preceded by its count, so the same
 * message gives the same value whether it is read from a backup or from the provider.
 */
package app.backup2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.Mms;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public final class MmsDigests {
    public static final String[] ADDRESS_COLUMNS =
        {Mms.Addr.ADDRESS, Mms.Addr.TYPE, Mms.Addr.CHARSET};
    /** Part columns a restore writes back as they were; _id, mid and _data are the device's own. */
    private static final String[] PART_COLUMNS = {
        Mms.Part.SEQ, Mms.Part.CONTENT_TYPE, Mms.Part.NAME, Mms.Part.CHARSET,
        Mms.Part.CONTENT_DISPOSITION, Mms.Part.FILENAME, Mms.Part.CONTENT_ID,
        Mms.Part.CONTENT_LOCATION, Mms.Part.CT_START, Mms.Part.CT_TYPE, Mms.Part.TEXT,
    };

    public final List<String> addressDigests = new ArrayList<>();
    public final List<String> partDigests = new ArrayList<>();
    public boolean hasParts;

    public static MessageDigest newDigest() {
        return BackupRestorer.newSha256();
    }

    public static void updateWithCount(final MessageDigest md, final int count) {
        md.update(new byte[] {(byte) (count >>> 24), (byte) (count >>> 16),
            (byte) (count >>> 8), (byte) count});
    }

    /** A null value is written as the count -1, any other as its UTF-8 length and bytes. */
    public static void updateWithString(final MessageDigest md, final String value) {
        if (value == null) {
            updateWithCount(md, -1);
            return;
        }
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateWithCount(md, bytes.length);
        md.update(bytes);
    }

    public static MessageDigest digestAddressRow(final ContentValues row, final String[] columns) {
        final MessageDigest md = newDigest();
        for (String column : columns) {
            updateWithString(md, row.getAsString(column));
        }
        return md;
    }

    public void addPart(final ContentValues part, final String attachmentDigest) {
        final MessageDigest md = digestAddressRow(part, PART_COLUMNS);
        updateWithString(md, attachmentDigest);
        partDigests.add(Base64.getEncoder().encodeToString(md.digest()));
        hasParts = true;
    }

    /**
     * Digest of an MMS in the provider, equal to the one restoreBackup builds for the same message
     * in a backup; null when the message has no parts.
     */
    public static String fingerprintMms(final ContentResolver resolver, final long mmsId)
            throws IOException {
        final MmsDigests digests = new MmsDigests();
        try (Cursor addresses = resolver.query(Uri.parse("content://mms/" + mmsId + "/addr"),
                null, null, null, null)) {
            if (addresses == null) throw new IOException("MMS addresses unavailable");
            while (addresses.moveToNext()) {
                digests.addressDigests.add(Base64.getEncoder().encodeToString(digestAddressRow(
                    rowValues(addresses, ADDRESS_COLUMNS), ADDRESS_COLUMNS).digest()));
            }
        }
        try (Cursor parts = resolver.query(Uri.parse("content://mms/" + mmsId + "/part"),
                null, null, null, null)) {
            if (parts == null) throw new IOException("MMS parts unavailable");
            final int idIndex = parts.getColumnIndex(BaseColumns._ID);
            while (parts.moveToNext()) {
                String attachment = null;
                if (idIndex >= 0 && !parts.isNull(idIndex)) {
                    attachment = digestPartData(resolver, parts.getLong(idIndex));
                }
                digests.addPart(rowValues(parts, PART_COLUMNS), attachment);
            }
        }
        if (!digests.hasParts) return null;
        final MessageDigest md = newDigest();
        Collections.sort(digests.addressDigests);
        updateWithCount(md, digests.addressDigests.size());
        for (String address : digests.addressDigests) updateWithString(md, address);
        Collections.sort(digests.partDigests);
        updateWithCount(md, digests.partDigests.size());
        for (String part : digests.partDigests) updateWithString(md, part);
        return Base64.getEncoder().encodeToString(md.digest());
    }

    /** The named columns of the cursor's row that hold a value, as strings. */
    private static ContentValues rowValues(final Cursor cursor, final String[] columns) {
        final ContentValues row = new ContentValues();
        for (String column : columns) {
            final int index = cursor.getColumnIndex(column);
            if (index >= 0 && !cursor.isNull(index)) row.put(column, cursor.getString(index));
        }
        return row;
    }

    /** Base64 SHA-256 of a part's bytes, or null when the part has no data to open. */
    private static String digestPartData(final ContentResolver resolver, final long partId)
            throws IOException {
        final InputStream input;
        try {
            input = resolver.openInputStream(Uri.parse("content://mms/part/" + partId));
        } catch (FileNotFoundException noData) {
            return null;
        }
        if (input == null) return null;
        final MessageDigest md = newDigest();
        try (InputStream in = input) {
            final byte[] buffer = new byte[32768];
            int count;
            while ((count = in.read(buffer)) != -1) md.update(buffer, 0, count);
        }
        return Base64.getEncoder().encodeToString(md.digest());
    }
}
