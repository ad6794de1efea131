/*
 * Stands in for the phone's conversation provider (content://mms-sms), which Robolectric lacks:
 * content://mms-sms/conversations (one row per thread: _id, thread_id, date, message_count,
 * recipient_ids, snippet, ...), content://mms-sms/canonical-addresses and
 * content://mms-sms/canonical-address/<id> (_id, address), and
 * content://mms-sms/threadID?recipient=a&recipient=b, the _id of the thread of exactly those
 * recipients, made when missing (what Telephony.Threads.getOrCreateThreadId asks for).
 */
package phone;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class MmsSmsProvider extends TableProvider {
    static final Uri CANONICAL_BASE = Uri.parse("content://mms-sms/canonical-address");

    @Override
    protected Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 1 && "conversations".equals(segments.get(0))) {
            return Target.all("conversations", null);
        }
        if (segments.size() == 1 && "canonical-addresses".equals(segments.get(0))) {
            return Target.all("canonical_addresses", CANONICAL_BASE);
        }
        if (segments.size() == 2 && "canonical-address".equals(segments.get(0))
                && isId(segments.get(1))) {
            return Target.row("canonical_addresses", segments.get(1), CANONICAL_BASE);
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"threadID".equals(uri.getLastPathSegment())) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        List<String> recipients = uri.getQueryParameters("recipient");
        if (recipients.isEmpty()) return new MatrixCursor(new String[] {"_id"});
        long thread = threadId(db(), recipients);
        return db().rawQuery("SELECT _id FROM threads WHERE _id = ?",
                new String[] {String.valueOf(thread)});
    }

    /** The thread of exactly these recipients (ids of their canonical addresses), made if new. */
    static synchronized long threadId(SQLiteDatabase db, Collection<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) ids.add(addressId(db, address));
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor thread = db.query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {recipientIds}, null, null, null)) {
            if (thread.moveToFirst()) return thread.getLong(0);
        }
        ContentValues row = new ContentValues();
        row.put("recipient_ids", recipientIds);
        row.put("date", System.currentTimeMillis());
        return db.insertOrThrow("threads", null, row);
    }

    private static long addressId(SQLiteDatabase db, String address) {
        try (Cursor known = db.query("canonical_addresses", new String[] {"_id"}, "address = ?",
                new String[] {address}, null, null, null)) {
            if (known.moveToFirst()) return known.getLong(0);
        }
        ContentValues row = new ContentValues();
        row.put("address", address);
        return db.insertOrThrow("canonical_addresses", null, row);
    }
}
