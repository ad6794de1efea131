/*
 * Click handler for two restore buttons, chosen by kind: submitting a password for an encrypted
 * archive, or confirming the restore choices held in a session.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object payload;
    public final MainActivity activity;

    public ClickAction(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(View view) {
        MainActivity a = activity;
        switch (kind) {
            case 0: {
                EditText input = (EditText) payload;
                // The password is copied into a char array and the field is cleared, so the text
                // does not stay in the EditText; the array goes to LoadTask.
                char[] pw = new char[input.length()];
                input.getText().getChars(0, pw.length, pw, 0);
                input.setText("");
                RestoreSession s = a.restoreSession;
                Context context = a.getApplicationContext();
                // State 3 is shown before the background load starts; LoadTask mode 1 then opens
                // the restore stage on the restore executor.
                s.state = 3;
                s.runCallback();
                LoadTask task = new LoadTask(s, context, pw, 1);
                MainActivity.restoreExecutor.execute(task);
                break;
            }
            default: {
                RestoreSession s = (RestoreSession) payload;
                // At least one of the two flags must be set, or a short toast asks the user to
                // choose one.
                if (s.restoreMessages || s.restoreCalls) {
                    a.checkRestorePermissions(s);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.restore_choose_one), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
