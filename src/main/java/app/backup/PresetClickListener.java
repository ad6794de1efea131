/*
 * Copies row index of the preset table into the shared cells: column 0 to keep, column 1 to daily,
 * column 2 to weekly. It then runs the shared updater so the labels and radio selection follow.
 */
package app.backup;

import android.view.View;

// Preset tap: copy the preset's three counts and refresh the dialog.
public final class PresetClickListener implements View.OnClickListener {
    public final int[] keep;
    public final int[][] presets;
    public final int index;
    public final int[] daily;
    public final int[] weekly;
    public final RetentionCountsUpdater refresher;

    public PresetClickListener(int[] keep, int[][] presets, int index, int[] daily, int[] weekly, RetentionCountsUpdater refresher) {
        this.keep = keep;
        this.presets = presets;
        this.index = index;
        this.daily = daily;
        this.weekly = weekly;
        this.refresher = refresher;
    }

    @Override
    public final void onClick(View v) {
        // Each preset row must hold at least three ints, in the order keep, daily, weekly.
        keep[0] = presets[index][0];
        daily[0] = presets[index][1];
        weekly[0] = presets[index][2];
        // The refresher runs after all three writes, so indexOfTriple sees the complete new triple
        // and re-selects this preset.
        refresher.run();
    }
}
