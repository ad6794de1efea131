/*
 * Stands in for the phone's SMS provider (content://sms, Telephony.Sms), which Robolectric lacks:
 * content://sms, content://sms/<id>, and the boxes content://sms/inbox, sent, draft and outbox,
 * whose inserts take their type from the box. An insert without a thread gets the thread of its
 * address, and one without a date gets the current time, as on the phone.
 */
package phone;

import android.content.ContentValues;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SmsProvider extends TableProvider {
    static final Uri BASE = Uri.parse("content://sms");
    /** The boxes in the order of their message types 1 to 4. */
    private static final List<String> BOXES = Arrays.asList("inbox", "sent", "draft", "outbox");

    @Override
    protected Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) return Target.all("sms", BASE);
        if (segments.size() != 1) return null;
        String segment = segments.get(0);
        if (isId(segment)) return Target.row("sms", segment, BASE);
        int type = BOXES.indexOf(segment) + 1;
        return type > 0 ? Target.narrowed("sms", "type", String.valueOf(type), BASE) : null;
    }

    @Override
    protected void beforeInsert(Target target, ContentValues row) {
        Long thread = row.getAsLong("thread_id");
        String address = row.getAsString("address");
        if ((thread == null || thread <= 0) && address != null && !address.isEmpty()) {
            row.put("thread_id", MmsSmsProvider.threadId(db(), Collections.singletonList(address)));
        }
        if (row.get("date") == null) row.put("date", System.currentTimeMillis());
    }
}
