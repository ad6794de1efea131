/*
 * Overwrites index 0 of a one-element int array with the value fixed at construction. Several
 * buttons can share one selection cell this way without touching any view.
 */
package app.backup;

import android.view.View;

// Tap: store a fixed value into the shared cell.
public final class SetValueClickListener implements View.OnClickListener {
    public final int[] cell;
    public final int value;

    public SetValueClickListener(int[] cell, int value) {
        this.cell = cell;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        cell[0] = value;
    }
}
