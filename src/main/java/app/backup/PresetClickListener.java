/*
 * Copies row index of the preset table into the shared cells: column 0 to daily, column 1 to
 * weekly, column 2 to monthly. It then runs the shared updater so the labels and radio selection follow.
 */
package app.backup;

import android.view.View;

// Preset tap: copy the preset's three counts and refresh the dialog.
public final class PresetClickListener implements View.OnClickListener {
    public final int[] daily;
    public final int[][] presets;
    public final int index;
    public final int[] weekly;
    public final int[] monthly;
    public final RetentionCountsUpdater refresher;

    public PresetClickListener(int[] daily, int[][] presets, int index, int[] weekly, int[] monthly, RetentionCountsUpdater refresher) {
        this.daily = daily;
        this.presets = presets;
        this.index = index;
        this.weekly = weekly;
        this.monthly = monthly;
        this.refresher = refresher;
    }

    @Override
    public final void onClick(View v) {
        // Each preset row must hold at least three ints, in the order daily, weekly, monthly.
        daily[0] = presets[index][0];
        weekly[0] = presets[index][1];
        monthly[0] = presets[index][2];
        // The refresher runs after all three writes, so indexOfTriple sees the complete new triple
        // and re-selects this preset.
        refresher.run();
    }
}
