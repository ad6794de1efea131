/*
 * Click handler that either toggles a checkbox from a click on another view, or shows and hides a
 * panel, chosen by mode.
 */
package app.backup;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public final class ToggleClickListener implements View.OnClickListener {
    public final int mode;
    public final View target;

    public ToggleClickListener(View target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                CheckBox box = (CheckBox) target;
                // A disabled checkbox is left as it is.
                if (box.isEnabled()) {
                    box.toggle();
                }
                break;
            }
            default: {
                LinearLayout panel = (LinearLayout) target;
                // Only VISIBLE counts as shown, so INVISIBLE and GONE both become VISIBLE.
                panel.setVisibility(panel.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                break;
            }
        }
    }
}
