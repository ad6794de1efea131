/*
 * Pads a view so its content clears the status and navigation bars. The constructor fixes which
 * activity type the listener serves. Mode 0 casts the stored activity to AboutActivity and
 * converts dp with its dp. Any other mode casts it to MainActivity and converts with dp. Both
 * branches work out the same padding, and neither consumes the insets, so child views still
 * receive them.
 */
package app.backup;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.solnorel.libresmsbackup.AboutActivity;
import com.solnorel.libresmsbackup.MainActivity;

// Pads the view by the system bar insets plus a fixed margin, then passes
// the insets on unchanged.
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    /**
     * Chooses which activity class the stored activity is cast to in onApplyWindowInsets. If the
     * mode does not match the real activity class, the cast throws ClassCastException when insets
     * arrive.
     */
    public final int mode;
    public final Activity activity;

    public InsetsPaddingListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        switch (mode) {
            case 0: {
                AboutActivity activity = (AboutActivity) this.activity;
                int top, bottom;
                // On API 30 and later the typed insets API is used. Older releases fall back to
                // the deprecated system-window getters, which is why the method suppresses
                // deprecation warnings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets combinedInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    top = combinedInsets.top;
                    bottom = combinedInsets.bottom;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                // Worked example, assuming 14 dp converts to 42 px and 20 dp to 60 px: a 63 px
                // status bar gives top padding 42+63=105, and a 126 px navigation bar gives bottom
                // padding 42+126=168, with 60 px on each side.
                v.setPadding(
                        activity.dp(20f),
                        activity.dp(14f) + top,
                        activity.dp(20f),
                        activity.dp(14f) + bottom
                );
                return insets;
            }

            default: {
                MainActivity activity = (MainActivity) this.activity;
                int top, bottom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets combinedInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    top = combinedInsets.top;
                    bottom = combinedInsets.bottom;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                v.setPadding(
                        activity.dp(20f),
                        activity.dp(14f) + top,
                        activity.dp(20f),
                        activity.dp(14f) + bottom
                );
                return insets;
            }
        }
    }
}
