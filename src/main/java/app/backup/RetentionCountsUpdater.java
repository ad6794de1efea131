/*
 * Refreshes a retention dialog from three one-element int arrays that other listeners change in
 * place, so everything holding the same arrays sees the same counts. It writes each count into its
 * label. It then looks the triple up in the preset table and selects the matching radio button.
 */
package app.backup;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.solnorel.libresmsbackup.MainActivity;

// Shows the three current counter values and checks the preset radio
// option that matches them, if any.
public final class RetentionCountsUpdater implements Runnable {
    public final TextView dailyView;
    /**
     * A one-element array used as a mutable cell shared with the step and preset listeners; only
     * index 0 is read. The weekly and monthly cells work the same way.
     */
    public final int[] dailyValue;
    public final TextView weeklyView;
    public final int[] weeklyValue;
    public final TextView monthlyView;
    public final int[] monthlyValue;
    public final int[][] presets;
    public final RadioGroup presetGroup;

    public RetentionCountsUpdater(MainActivity activity, TextView dailyView, int[] dailyValue, TextView weeklyView, int[] weeklyValue, TextView monthlyView, int[] monthlyValue, int[][] presets, RadioGroup presetGroup) {
        this.dailyView = dailyView;
        this.dailyValue = dailyValue;
        this.weeklyView = weeklyView;
        this.weeklyValue = weeklyValue;
        this.monthlyView = monthlyView;
        this.monthlyValue = monthlyValue;
        this.presets = presets;
        this.presetGroup = presetGroup;
    }

    @Override
    public final void run() {
        dailyView.setText(String.valueOf(dailyValue[0]));
        weeklyView.setText(String.valueOf(weeklyValue[0]));
        monthlyView.setText(String.valueOf(monthlyValue[0]));
        int match = MainActivity.indexOfTriple(presets, dailyValue[0], weeklyValue[0], monthlyValue[0]);
        // Radio buttons are addressed by id 1000 plus the preset index, so the preset buttons must
        // be created with ids on that offset. Any negative result from indexOfTriple, such as a
        // custom combination, clears the selection.
        if (match >= 0) presetGroup.check(1000 + match); else presetGroup.clearCheck();
    }
}
