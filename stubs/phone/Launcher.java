/*
 * Stands in for the phone's start of the app: registers the stand-in providers, starts
 * MainActivity through Robolectric as the launcher icon would, and prints every visible text of
 * the main screen, one per line, indented by its depth in the view tree. It asserts nothing, so
 * the default test run leaves it out; run it with
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solnorel.libresmsbackup.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        PhoneStubs.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), 0);
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CompoundButton) {
            // A switch shows its state, not a text.
            System.out.println("  ".repeat(depth) + (((CompoundButton) view).isChecked() ? "[on]" : "[off]"));
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  ".repeat(depth) + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
        }
    }
}
