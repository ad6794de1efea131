/*
 * Stands in for the phone's MMS provider (content://mms, Telephony.Mms), which Robolectric lacks:
 * content://mms and content://mms/<id> (messages), content://mms/<id>/part and
 * content://mms/<id>/addr (a message's parts and addresses; an insert sets mid or msg_id),
 * content://mms/part (all parts) and content://mms/part/<partId>, whose bytes openFile reads and
 * writes; writing them sets the part's _data to their file. Deleting a message deletes its parts,
 * their bytes and its addresses.
 */
package phone;

import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.List;

public class MmsProvider extends TableProvider {
    static final Uri BASE = Uri.parse("content://mms");
    static final Uri PART_BASE = Uri.parse("content://mms/part");

    @Override
    protected Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int size = segments.size();
        if (size == 0) return Target.all("pdu", BASE);
        String first = segments.get(0);
        if ("part".equals(first)) {
            if (size == 1) return Target.all("part", PART_BASE);
            if (size == 2 && isId(segments.get(1))) return Target.row("part", segments.get(1), PART_BASE);
            return null;
        }
        if (!isId(first)) return null;
        if (size == 1) return Target.row("pdu", first, BASE);
        if (size == 2 && "part".equals(segments.get(1))) {
            return Target.narrowed("part", "mid", first, PART_BASE);
        }
        if (size == 2 && "addr".equals(segments.get(1))) {
            return Target.narrowed("addr", "msg_id", first,
                    BASE.buildUpon().appendPath(first).appendPath("addr").build());
        }
        return null;
    }

    @Override
    protected boolean hasBytes(String table) {
        return "part".equals(table);
    }

    @Override
    protected void deleted(String table, long id) {
        super.deleted(table, id);
        if ("pdu".equals(table)) {
            String message = String.valueOf(id);
            delete(BASE.buildUpon().appendPath(message).appendPath("part").build(), null, null);
            db().delete("addr", "msg_id = ?", new String[] {message});
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = super.openFile(uri, mode);
        if (mode.contains("w")) {
            String id = uri.getLastPathSegment();
            ContentValues data = new ContentValues();
            data.put("_data", file("part", Long.parseLong(id)).getPath());
            db().update("part", data, "_id = ?", new String[] {id});
        }
        return descriptor;
    }
}
