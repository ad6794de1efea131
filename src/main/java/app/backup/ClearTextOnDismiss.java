/*
 * Empties an input field whenever its dialog is dismissed, so typed text does not stay in the view
 * after the dialog closes.
 */
package app.backup;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ClearTextOnDismiss implements DialogInterface.OnDismissListener {
    public final EditText editText;

    public ClearTextOnDismiss(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        editText.setText("");
    }
}
