/*
 * Mirrors one checkbox into slot index of a shared boolean array, so a dialog can gather several
 * toggles in one place. Each checkbox gets its own listener and index. The index must lie within
 * the array, or the write throws ArrayIndexOutOfBoundsException.
 */
package app.backup;

import android.widget.CompoundButton;

public final class BooleanArrayCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final boolean[] flags;
    public final int index;

    public BooleanArrayCheckListener(boolean[] flags, int index) {
        this.flags = flags;
        this.index = index;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        flags[index] = isChecked;
    }
}
