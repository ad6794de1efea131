/*
 * Writes a device backup as one JSON document, then restores from one. createBackup streams the
 * sms, calls, mms and rcs sections through an archive writer into a cache temp file, and only then
 * copies that file to the destination Uri. writeMms and writeRcs pull message rows, MMS parts and
 * addresses, thread recipients and file transfers from content providers, all through writeRow and
 * writeAttachment. For MMS, an MmsSizeTracker per message adds up the JSON bytes each piece will
 * take. MetadataLimitException stops any value, row or recipient list that grows past the fixed
 * limits. openRestoreStage decrypts an archive into an unlinked cache file and hands that file's
 * open stream to a RestoreSession.
 */
package app.archive;

import app.backup.BackupException;
import app.backup.BackupSettings;
import app.backup2.BackupRestorer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Holds only static helpers plus the provider Uris they query; createBackup and openRestoreStage
 * are synchronized on the class, so two backups or restores never run at once.
 */
public abstract class SmsBackup {
    /**
     * Provider Uris queried directly. The per-message part and address Uris are built from the
     * message id inside writeMmsParts and writeMmsAddresses.
     */
    public static final Uri mmsUri = Uri.parse("content://mms");
    public static final Uri mmsConversationsUri =
            Uri.parse("content://mms-sms/conversations?simple=true");
    public static final Uri mmsCanonicalAddressUri =
            Uri.parse("content://mms-sms/canonical-address");
    public static final Uri rcsChatUri = Uri.parse("content://im/chat");
    public static final Uri rcsFileUri = Uri.parse("content://im/ft");

    /**
     * Copies the file in 32 KiB chunks; mode "wt" opens the destination for writing and truncates
     * it, so a shorter backup leaves no tail from an older file.
     */
    public static void copyFileToUri(Context context, File source, Uri destination)
            throws IOException {
        try (InputStream input = new FileInputStream(source);
                OutputStream out = context.getContentResolver().openOutputStream(destination, "wt")) {
            if (out == null) {
                throw new IOException("cannot open destination");
            }
            byte[] buffer = new byte[32768];
            for (;;) {
                int n = input.read(buffer);
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            out.flush();
            // Clears the copy buffer once the data has been written, so backup bytes don't stay in
            // it.
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * Builds the whole JSON in a temp file before touching the destination, so a failure part way
     * through leaves the destination unwritten. The flag includeMessages selects the sms, mms and
     * rcs sections and includeCalls selects calls; a section that is not selected is still written,
     * as an empty array or as an object with status not_selected. The password is required only when
     * encrypted is true.
     */
    public static synchronized BackupResult createBackup(Context context, Uri destination,
            char[] password, boolean encrypted, boolean includeMessages, boolean includeCalls,
            boolean includeRestricted) throws IOException {
        if (destination == null || (encrypted && password == null)) {
            throw new IllegalArgumentException();
        }
        // The temp file lives in the app cache and is deleted in the finally block on both success
        // and failure.
        File temp = File.createTempFile("libresmsbackup-", ".tmp", context.getCacheDir());
        int sms = 0;
        int calls = 0;
        int mms = 0;
        int rcs = 0;
        Counter omitted = new Counter();
        try {
            try (BufferedOutputStream fileOut = new BufferedOutputStream(
                            new FileOutputStream(temp));
                    AttachmentWriter out = new AttachmentWriter(
                            new OutputStreamWriter(ArchiveFormat.openArchiveWriter(fileOut, context,
                                    password, encrypted), StandardCharsets.UTF_8));
                    JsonWriter w = new JsonWriter(out)) {
                w.beginObject();
                w.name("schema").value(2L);
                w.name("createdAtMs").value(System.currentTimeMillis());
                w.name("androidApi").value(Build.VERSION.SDK_INT);

                w.name("sms").beginArray();
                // The policy check runs after the "sms" array has opened, so the throw abandons a
                // half-written archive; the finally block then discards it.
                if (includeRestricted && BackupSettings.isSmsAccessRestricted(context)) {
                    throw new BackupException("restricted SMS access");
                }
                if (includeMessages) {
                    try (Cursor messages = context.getContentResolver()
                                    .query(Telephony.Sms.CONTENT_URI,
                                            null, null, null,
                                            "date ASC")) {
                        if (messages == null) {
                            throw new IOException("SMS provider unavailable");
                        }
                        while (messages.moveToNext()) {
                            writeRow(w, messages, null);
                            sms++;
                        }
                    }
                }
                w.endArray();

                // Call-log rows are written like SMS rows: every column except the ids writeRow
                // skips, sorted by date ascending.
                w.name("calls").beginArray();
                if (includeCalls) {
                    try (Cursor callLog =
                            context.getContentResolver().query(
                                    CallLog.Calls.CONTENT_URI, null, null, null,
                                    "date ASC")) {
                        if (callLog == null) {
                            throw new IOException("call-log provider unavailable");
                        }
                        while (callLog.moveToNext()) {
                            writeRow(w, callLog, null);
                            calls++;
                        }
                    }
                }
                w.endArray();

                w.name("mms");
                mms = writeMms(context, w, out, includeMessages, omitted);
                w.name("rcs");
                rcs = writeRcs(context, w, out, includeMessages, omitted);
                w.endObject();
            }
            // Runs only after the try-with-resources has closed the JsonWriter and the archive
            // streams, so the temp file is complete when it is copied.
            copyFileToUri(context, temp, destination);
            // The attachments counter goes in as the fifth value; both writeMmsParts and writeRcs
            // increment it when they record an attachment without its data.
            return new BackupResult(sms, calls, mms, rcs, omitted.count, 0);
        } finally {
            // Clears the caller's password array whatever the outcome, so callers must not reuse
            // it after this call.
            if (password != null) Arrays.fill(password, '\0');
            temp.delete();
        }
    }

    /** Returns the size of a value written as a JSON string, quotes included. */
    public static int measureJsonString(String value) throws MetadataLimitException {
        // A null value is counted as the 4 characters of the literal null, with no quotes.
        if (value == null) {
            return 4;
        }
        // Rejects before scanning: 4194304 chars is 4 MiB, and each char produces at least one
        // byte.
        if (value.length() >= 4194304) {
            throw new MetadataLimitException("backup metadata value is too large");
        }
        int bytes = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\b' || ch == '\t' || ch == '\n' || ch == '\f' || ch == '\r'
                    || ch == '"' || ch == '\\') {
                bytes += 2;
            } else if (ch <= '\u001f' || ch == '\u2028' || ch == '\u2029') {
                bytes += 6;
            } else if (ch < '\u0080') {
                bytes += 1;
            } else if (ch < '\u0800') {
                bytes += 2;
            } else if (Character.isHighSurrogate(ch) && i + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }
        // The byte total is checked again because multibyte and escaped chars can pass the length
        // check yet exceed 4 MiB.
        if (bytes >= 4194304) {
            throw new MetadataLimitException("backup metadata value is too large");
        }
        // Adds 2 for the surrounding quotes.
        return bytes + 2;
    }

    /**
     * Decrypts the source archive into a cache file and returns a session reading it. On success
     * the caller's RestoreSession owns the open input stream. The password is cleared in every
     * case.
     */
    public static synchronized RestoreSession openRestoreStage(Context context, Uri source,
            char[] password) throws IOException {
        if (source == null) throw new IllegalArgumentException();
        File stage = null;
        FileInputStream input = null;
        boolean encrypted;
        try {
            stage = File.createTempFile(
                    "libresmsbackup-restore-", ".json", context.getCacheDir());
            // Both streams are opened before the file is unlinked, so the decrypted data stays
            // reachable only through these descriptors, and the OS frees it once they close.
            input = new FileInputStream(stage);
            try (FileOutputStream output = new FileOutputStream(stage)) {
                if (!stage.delete()) throw new IOException("cannot unlink restore stage");
                // already unlinked; the open streams keep the data reachable
                stage = null;
                try (InputStream sourceInput = context.getContentResolver().openInputStream(source)) {
                    if (sourceInput == null) throw new IOException("cannot open source");
                    encrypted = ArchiveFormat.decryptArchive(new BufferedInputStream(sourceInput),
                            output, password);
                }
            }
            // Setting input to null passes ownership to the session, so the finally block won't
            // close the stream the session reads from.
            RestoreSession session = new RestoreSession(input, encrypted);
            input = null;
            return session;
        } finally {
            if (password != null) Arrays.fill(password, '\0');
            // stage is non-null here only if something failed before the unlink, so the named file
            // is removed.
            if (stage != null) stage.delete();
            if (input != null) {
                try { input.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Returns null instead of throwing when the file-transfer table can't be queried, so writeRcs
     * then writes an empty files array while the chats stay.
     */
    public static Cursor queryRcsFiles(Context context) {
        try {
            return context.getContentResolver()
                    .query(rcsFileUri, null, null, null, "date ASC");
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns a value only when the query yields exactly one row with a non-null value. No row, a
     * missing or null column, and more than one row all return null, so callers treat ambiguous
     * lookups as unresolved.
     */
    public static String queryString(Context context, Uri uri, String column,
            String selection, String[] args) {
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[] {column}, selection, args, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int index = cursor.getColumnIndex(column);
            if (index < 0 || cursor.isNull(index)) return null;
            String value = cursor.getString(index);
            return cursor.moveToNext() ? null : value;
        }
    }

    /**
     * Marks MMS parts whose content can travel in the text column: plain text and SMIL.
     */
    public static boolean isTextMimeType(String contentType) {
        return "text/plain".equals(contentType) || "application/smil".equals(contentType);
    }

    /**
     * Writes one cursor row as a JSON object and counts its size the same way measureJsonString
     * does. Each column name is normalized, then dropped if it is null, a repeat after
     * normalization, or one of the local id, path and SIM columns listed here. When a tracker is
     * given, the same bytes are also added to it. A row throws MetadataLimitException if it has
     * more than 1024 kept fields or grows past 8388608 bytes (8 MiB).
     */
    public static void writeRow(JsonWriter w, Cursor c, MmsSizeTracker tracker)
            throws IOException {
        HashSet<String> names = new HashSet<>();
        if (tracker != null) tracker.addBytes(2);
        w.beginObject();
        int rowBytes = 2;
        int keys = 0;
        for (String source : c.getColumnNames()) {
            String name = BackupRestorer.normalizeKey(source);
            // The column value is still looked up by its original name, because normalization may
            // change the key that is written.
            if (name == null || "_id".equals(name) || "thread_id".equals(name)
                    || "person".equals(name) || "contact_id".equals(name)
                    || "rcsdb_id".equals(name) || "_data".equals(name)
                    || "sub_id".equals(name) || "phone_id".equals(name)
                    || "index_on_icc".equals(name) || "raw_contact_id".equals(name)
                    || !names.add(name)) continue;
            if (++keys > 1024) {
                throw new MetadataLimitException("backup object has too many fields");
            }
            // Adds 1 for the colon on the first key and 2 for comma plus colon on the others.
            // Example: the second key "date" costs 6+2=8 before its value.
            int fieldBytes = measureJsonString(name) + (keys == 1 ? 1 : 2);
            w.name(name);
            int index = c.getColumnIndex(source);
            int valueBytes = 4;
            if (index >= 0 && !c.isNull(index)) {
                switch (c.getType(index)) {
                    case Cursor.FIELD_TYPE_INTEGER -> {
                        long value = c.getLong(index);
                        w.value(value);
                        valueBytes = Long.toString(value).length();
                    }
                    case Cursor.FIELD_TYPE_FLOAT -> {
                        double value = c.getDouble(index);
                        w.value(value);
                        valueBytes = Double.toString(value).length();
                    }
                    case Cursor.FIELD_TYPE_BLOB -> {
                        byte[] value = c.getBlob(index);
                        // Base64 length is rounded up to whole 4-char groups: 5 bytes gives
                        // (5+2)/3*4 = 8. The long arithmetic avoids int overflow on huge blobs.
                        long encoded = ((long) value.length + 2) / 3 * 4;
                        if (encoded >= 4194304L) {
                            throw new MetadataLimitException("backup metadata value is too large");
                        }
                        // The 31 covers the wrapper object around the data,
                        // {"encoding":"base64","data":""}, including the data quotes.
                        valueBytes = (int) encoded + 31;
                        w.beginObject();
                        w.name("encoding").value("base64");
                        w.name("data").value(Base64.encodeToString(value, Base64.NO_WRAP));
                        w.endObject();
                    }
                    // String columns, and any type not matched above, are written as text through
                    // getString.
                    default -> {
                        String value = c.getString(index);
                        valueBytes = measureJsonString(value);
                        w.value(value);
                    }
                }
            } else {
                w.nullValue();
            }
            fieldBytes += valueBytes;
            rowBytes += fieldBytes;
            if (tracker != null) tracker.addBytes(fieldBytes);
            // Checked after each field, so a row fails as soon as it passes 8 MiB, not only at the
            // end.
            if (rowBytes > 8388608) {
                throw new MetadataLimitException("backup row is too large");
            }
        }
        w.endObject();
    }

    /**
     * Writes one JSON object per address row of the message and tags it with messageRef.
     * SecurityException and IllegalArgumentException from the provider become IOException, which
     * makes writeMms fail the backup because its cursor is already open.
     */
    public static void writeMmsAddresses(Context context, JsonWriter w, String messageRef,
            MmsSizeTracker tracker) throws IOException {
        Uri addressUri = Uri.parse("content://mms/" + messageRef + "/addr");
        try (Cursor c = context.getContentResolver().query(addressUri, null, null, null, null)) {
            if (c == null) throw new IOException("MMS address provider unavailable");
            while (c.moveToNext()) {
                // Each address row is reported to the tracker as a part of this message before its
                // bytes are added.
                tracker.addPart(messageRef);
                w.beginObject();
                w.name("messageRef").value(messageRef);
                w.name("row");
                writeRow(w, c, tracker);
                w.endObject();
            }
        } catch (SecurityException | IllegalArgumentException unreadable) {
            throw new IOException("MMS addresses cannot be read", unreadable);
        }
    }

    public static void writeMmsParts(Context context, JsonWriter w, AttachmentWriter writer,
            String messageRef, MmsSizeTracker tracker, Counter attachments) throws IOException {
        Uri partUri = Uri.parse("content://mms/" + messageRef + "/part");
        try (Cursor c = context.getContentResolver().query(partUri, null, null, null, "seq ASC")) {
            if (c == null) throw new IOException("MMS parts provider unavailable");
            while (c.moveToNext()) {
                tracker.addPart(messageRef);
                w.beginObject();
                w.name("messageRef").value(messageRef);
                w.name("row");
                writeRow(w, c, tracker);
                int idIndex = c.getColumnIndex("_id");
                int typeIndex = c.getColumnIndex("ct");
                String type = typeIndex < 0 ? null : c.getString(typeIndex);
                int textIndex = c.getColumnIndex("text");
                // A part counts as inline text only if its type is text/plain or SMIL, its text
                // column is non-null, and it has no _data path (missing, null or empty). Such a
                // part needs no attachment data to restore.
                boolean hasText = isTextMimeType(type)
                        && textIndex >= 0 && !c.isNull(textIndex)
                        && (c.getColumnIndex("_data") < 0 || c.isNull(c.getColumnIndex("_data"))
                        || c.getString(c.getColumnIndex("_data")) == null
                        || c.getString(c.getColumnIndex("_data")).isEmpty());
                boolean carried = false;
                if (idIndex >= 0 && !c.isNull(idIndex)) {
                    carried = writeAttachment(context, w, writer,
                            Uri.parse("content://mms/part/" + c.getLong(idIndex)), tracker);
                }
                // 25 is the size of ,"attachmentOmitted":true.
                if (!carried && !hasText) {
                    tracker.addBytes(25);
                    w.name("attachmentOmitted").value(true);
                    attachments.count++;
                }
                w.endObject();
            }
        } catch (SecurityException | IllegalArgumentException unreadable) {
            throw new IOException("MMS parts cannot be read", unreadable);
        }
    }

    /**
     * Writes the mms section as an object with a status and the messages array, and returns how
     * many messages were written. If the provider can't even be queried, status becomes
     * unavailable. A failure after the cursor opened is thrown again, because the JSON is already
     * half-written.
     */
    public static int writeMms(Context context, JsonWriter w, AttachmentWriter writer,
            boolean includeMessages, Counter attachments) throws IOException {
        int count = 0;
        w.beginObject();
        w.name("status");
        // With includeMessages false, no provider is touched and the section holds empty messages,
        // parts and addresses arrays.
        if (!includeMessages) {
            w.value("not_selected");
            w.name("messages").beginArray().endArray();
            w.name("parts").beginArray().endArray();
            w.name("addresses").beginArray().endArray();
            w.endObject();
            return 0;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver()
                    .query(mmsUri, null, null, null, "date ASC");
            if (c == null) throw new IOException("MMS provider unavailable");
            w.value("available");
            w.name("messages").beginArray();
            while (c.moveToNext()) {
                int idIndex = c.getColumnIndex("_id");
                // Rows without an _id are skipped, because parts and addresses are fetched by that
                // id.
                if (idIndex < 0 || c.isNull(idIndex)) continue;
                String ref = String.valueOf(c.getLong(idIndex));
                MmsSizeTracker tracker = new MmsSizeTracker();
                // 43 is the fixed wrapper of a message object,
                // {"ref":"","row":,"parts":[],"addresses":[]}, so each tracker starts from the
                // real envelope size.
                tracker.totalBytes = ref.length() + 43;
                w.beginObject();
                w.name("ref").value(ref);
                w.name("row");
                writeRow(w, c, tracker);
                int dateIndex = c.getColumnIndex("date");
                if (dateIndex >= 0 && !c.isNull(dateIndex)) {
                    // Example: 1700000000 is at most 9999999999 and becomes 1700000000000. Values
                    // above that bound are already in milliseconds and are kept as they are.
                    long date = c.getLong(dateIndex);
                    // values this small are in seconds
                    if (date <= 9999999999L) date *= 1000L;
                    // 10 is the size of ,"dateMs": before the number.
                    tracker.addBytes(10 + Long.toString(date).length());
                    w.name("dateMs").value(date);
                }
                w.name("parts").beginArray();
                writeMmsParts(context, w, writer, ref, tracker, attachments);
                w.endArray();
                w.name("addresses").beginArray();
                writeMmsAddresses(context, w, ref, tracker);
                w.endArray();
                // Recipients are resolved last, so the tracker already holds the message's full
                // size and can refuse a list that would push it past 8 MiB.
                writeThreadRecipients(context, w, c, tracker);
                w.endObject();
                count++;
            }
            w.endArray();
        } catch (SecurityException | IllegalArgumentException | IOException unavailable) {
            // With c still null, the failure came from the query itself, so status gets a value
            // and an empty messages array follows. The parts and addresses keys are not written in
            // this case.
            if (c == null) {
                w.value("unavailable");
                w.name("messages").beginArray().endArray();
            } else {
                throw unavailable;
            }
        } finally {
            if (c != null) c.close();
        }
        w.endObject();
        return count;
    }

    /**
     * Adds threadRecipients only when every recipient id of the message's thread resolves to one
     * usable canonical address. Any gap, bad id or provider error leaves the field out instead of
     * writing a partial list.
     */
    public static void writeThreadRecipients(Context context, JsonWriter w, Cursor message,
            MmsSizeTracker tracker) throws IOException {
        ArrayList<String> addresses = null;
        try {
            int threadIndex = message.getColumnIndex("thread_id");
            if (threadIndex >= 0 && !message.isNull(threadIndex)) {
                long thread = message.getLong(threadIndex);
                if (thread > 0) {
                    String ids =
                            queryString(context, mmsConversationsUri,
                                    "recipient_ids", "_id=?",
                                    new String[] {Long.toString(thread)});
                    // Limits the lookup to at most 5120 chars of ids and 256 recipients, so one
                    // thread can't cause thousands of provider queries.
                    if (ids != null && ids.length() <= 5120) {
                        String[] parts = ids.trim().split(" +");
                        if (parts.length <= 256) {
                            ArrayList<String> resolved = new ArrayList<>(parts.length);
                            boolean unresolved = false;
                            for (String part : parts) {
                                // A blank or non-numeric id makes parseLong throw
                                // NumberFormatException. The RuntimeException catch below then
                                // drops the whole list, just as a zero or negative id does.
                                long id = Long.parseLong(part);
                                if (id <= 0) {
                                    unresolved = true;
                                    break;
                                }
                                String address = queryString(context,
                                        ContentUris.withAppendedId(mmsCanonicalAddressUri, id),
                                        "address", null, null);
                                if (address == null
                                        || address.length() > 512
                                        || address.trim().isEmpty()
                                        || "insert-address-token".equals(address)) {
                                    unresolved = true;
                                    break;
                                }
                                resolved.add(address);
                            }
                            // addresses is assigned only after every id resolved; one bad address
                            // discards the whole list.
                            if (!unresolved) addresses = resolved;
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            addresses = null;
        }
        if (addresses == null) return;
        // 21 plus one per address is ,"threadRecipients":[] (22) plus size-1 separating commas.
        // Example: 2 addresses cost 23 plus their two string sizes.
        int recipientBytes = 21 + addresses.size();
        for (String address : addresses) {
            recipientBytes += measureJsonString(address);
        }
        // The comparison is written as a subtraction so the sum can't overflow int, and a list
        // that would push the message past 8 MiB is dropped quietly, not thrown.
        if (recipientBytes > 8388608 - tracker.totalBytes) {
            return;
        }
        tracker.totalBytes += recipientBytes;
        w.name("threadRecipients").beginArray();
        for (String address : addresses) w.value(address);
        w.endArray();
    }

    /**
     * Returns true only after the whole source was copied and its data written through writer.
     * Returns false, leaving the caller to mark the attachment omitted, when the source can't be
     * opened, a read fails, a read returns 0, the data passes 64 MiB, or the input fails to close.
     */
    public static boolean writeAttachment(Context context, JsonWriter w, AttachmentWriter writer,
            Uri source, MmsSizeTracker tracker) throws IOException {
        final int maxAttachmentBytes = 64 * 1024 * 1024;
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(source);
            if (in == null) return false;
        } catch (IOException | SecurityException | IllegalArgumentException ignored) {
            return false;
        }
        File temp = null;
        boolean inputClosed = false;
        try {
            // The part is staged in a cache file unlinked right after opening, the same pattern as
            // openRestoreStage. The length is known to be within the limit before anything is
            // written to the JSON.
            temp = File.createTempFile("libresmsbackup-part-", ".tmp", context.getCacheDir());
            try (FileInputStream fileIn = new FileInputStream(temp)) {
                boolean complete = false;
                try (FileOutputStream fileOut = new FileOutputStream(temp)) {
                    if (!temp.delete()) {
                        throw new IOException("cannot unlink backup attachment stage");
                    }
                    byte[] buffer = new byte[32768];
                    int remaining = maxAttachmentBytes;
                    try {
                        while (true) {
                            int n;
                            try {
                                // one byte more than allowed reveals an oversized part
                                n = in.read(buffer, 0, Math.min(buffer.length, remaining + 1));
                            } catch (IOException readFailed) {
                                break;
                            }
                            if (n == -1) {
                                complete = true;
                                break;
                            }
                            // Stops on a zero-length read so a stream that never reaches end of
                            // data can't loop forever. With remaining at 0, any byte read shows
                            // the part is too large.
                            if (n == 0 || n > remaining) break;
                            fileOut.write(buffer, 0, n);
                            remaining -= n;
                        }
                    } finally {
                        Arrays.fill(buffer, (byte) 0);
                    }
                }
                // The flag is set before close so the finally block never closes the input a
                // second time, even when this close throws.
                inputClosed = true;
                try {
                    in.close();
                } catch (IOException closeFailed) {
                    return false;
                }
                // Nothing has been written to the JSON yet at this point, so an incomplete or
                // oversized part leaves no partial data behind.
                if (!complete) return false;
                if (tracker != null) {
                    // 55 bytes are added for the attachment field writeDataBase64 writes. Only MMS
                    // parts pass a tracker; RCS files pass null.
                    tracker.addBytes(55);
                }
                writer.writeDataBase64(w, fileIn);
                return true;
            }
        } finally {
            if (!inputClosed) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (temp != null) temp.delete();
        }
    }

    /**
     * Writes the rcs section: chat rows, then file-transfer rows with their data where it can be
     * copied. Returns the number of chats only. Unavailability is handled as in writeMms, except
     * that both the chats and files arrays are always present.
     */
    public static int writeRcs(Context context, JsonWriter w, AttachmentWriter writer,
            boolean includeMessages, Counter attachments) throws IOException {
        w.beginObject();
        if (!includeMessages) {
            w.name("status").value("not_selected");
            w.name("chats").beginArray().endArray();
            w.name("files").beginArray().endArray();
            w.endObject();
            return 0;
        }
        int count = 0;
        Cursor c = null;
        try {
            c = context.getContentResolver()
                    .query(rcsChatUri, null, null, null, "date ASC");
            if (c == null) throw new IOException("RCS provider unavailable");
            w.name("status").value("available");
            w.name("chats").beginArray();
            while (c.moveToNext()) {
                w.beginObject();
                w.name("row");
                writeRow(w, c, null);
                w.endObject();
                count++;
            }
            w.endArray();
            w.name("files").beginArray();
            // A failing file-transfer query is not fatal: queryRcsFiles returns null and the files
            // array stays empty.
            Cursor files = queryRcsFiles(context);
            if (files != null) {
                try {
                    while (files.moveToNext()) {
                        w.beginObject();
                        w.name("row");
                        writeRow(w, files, null);
                        int idIndex = files.getColumnIndex("_id");
                        boolean copied = idIndex >= 0 && !files.isNull(idIndex)
                                && writeAttachment(context, w, writer,
                                        Uri.parse("content://im/ft/" + files.getLong(idIndex)),
                                        null);
                        // A file row without an _id, or whose data could not be copied, is counted
                        // in attachments. Unlike MMS parts, it gets no attachmentOmitted marker.
                        if (!copied) attachments.count++;
                        w.endObject();
                    }
                } finally {
                    files.close();
                }
            }
            w.endArray();
        } catch (SecurityException | IllegalArgumentException | IOException unavailable) {
            // A failure after the chat cursor opened is thrown again, because the arrays already
            // written can't be turned into an unavailable status.
            if (c != null) throw unavailable;
            w.name("status").value("unavailable");
            w.name("chats").beginArray().endArray();
            w.name("files").beginArray().endArray();
        } finally {
            if (c != null) c.close();
        }
        w.endObject();
        return count;
    }

}
