/*
 * Kind 0 is the minus button and any other kind is plus. Both change the shared one-element
 * counter that the dialog's RetentionCountsUpdater also reads, so the count and its label stay in
 * step.
 */
package app.backup;

import android.view.View;
import android.widget.TextView;

// +/- tap: adjust one count (clamped) and re-check the preset highlight.
public final class CounterStepListener implements View.OnClickListener {
    public final int kind;
    public final int[] counter;
    public final TextView view;
    public final RetentionCountsUpdater refresher;

    public CounterStepListener(int[] counter, TextView view, RetentionCountsUpdater refresher, int kind) {
        this.kind = kind;
        this.counter = counter;
        this.view = view;
        this.refresher = refresher;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                // Keeps the count within 0 to 99. A tap at a limit changes nothing and skips the
                // refresh: minus at 0 stays 0, and plus at 99 stays 99.
                if (counter[0] > 0) {
                    counter[0]--;
                    // The label is written here and again by the refresher, which also re-checks
                    // the preset radio buttons.
                    view.setText(String.valueOf(counter[0]));
                    refresher.run();
                }
                return;
            }

            default: {
                if (counter[0] < 99) {
                    counter[0]++;
                    view.setText(String.valueOf(counter[0]));
                    refresher.run();
                }
            }
        }
    }
}
