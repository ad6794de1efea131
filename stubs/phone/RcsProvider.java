/*
 * Stands in for the phone's RCS message provider (content://im), which Robolectric lacks:
 * content://im/chat (chat rows: _id, address, body, date, type, read, seen, the columns the app's
 * backup sorts by and its restore reads back) and content://im/ft (file transfers: _id, date),
 * each with /<id>; the bytes of a file transfer are read and written through content://im/ft/<id>.
 */
package phone;

import android.net.Uri;

import java.util.List;

public class RcsProvider extends TableProvider {
    @Override
    protected Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) return null;
        String table = segments.get(0);
        if (!"chat".equals(table) && !"ft".equals(table)) return null;
        Uri base = Uri.parse("content://im/" + table);
        if (segments.size() == 1) return Target.all(table, base);
        if (segments.size() == 2 && isId(segments.get(1))) return Target.row(table, segments.get(1), base);
        return null;
    }

    @Override
    protected boolean hasBytes(String table) {
        return "ft".equals(table);
    }
}
