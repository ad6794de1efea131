/*
 * Keeps one slot of a shared boolean array in step with a checkbox, and shows or hides a linked
 * text view to match.
 */
package app.backup;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public final class CheckVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final boolean[] checks;
    public final int position;
    public final TextView view;

    public CheckVisibilityListener(boolean[] checks, int position, TextView view) {
        this.checks = checks;
        this.position = position;
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // The array is held by reference, so its owner reads the latest choice directly from it;
        // position must be within its bounds.
        checks[position] = isChecked;
        view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
