/*
 * Stands in for the phone's call-log provider (content://call_log/calls, CallLog.Calls), which
 * Robolectric lacks: content://call_log/calls and content://call_log/calls/<id>.
 */
package phone;

import android.net.Uri;

import java.util.List;

public class CallLogProvider extends TableProvider {
    static final Uri BASE = Uri.parse("content://call_log/calls");

    @Override
    protected Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !"calls".equals(segments.get(0))) return null;
        if (segments.size() == 1) return Target.all("calls", BASE);
        if (segments.size() == 2 && isId(segments.get(1))) return Target.row("calls", segments.get(1), BASE);
        return null;
    }
}
