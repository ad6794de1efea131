/*
 * What the tests share: the phone's stand-ins registered, MainActivity started as the launcher
 * starts it, and a person's taps on the texts the screen shows.
 */
package com.solnorel.libresmsbackup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import phone.PhoneStubs;

public final class Screen {
    private Screen() {
    }

    /** Registers the stand-ins, grants the given permissions and starts the main screen. */
    public static MainActivity start(String... permissions) {
        PhoneStubs.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the single-thread executor holds, then what it posted to the main thread. */
    public static void drain(ExecutorService executor) throws Exception {
        for (int i = 0; i < 3; i++) {
            executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            idle();
        }
    }

    /** The visible view showing text, or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text as a person would: the nearest clickable view that holds it. */
    public static void tap(Activity activity, int stringRes) {
        tap(activity.getWindow().getDecorView(), activity.getString(stringRes));
    }

    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Answers the activity's last request for another screen with the given data. */
    public static void answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, resultCode, data);
        idle();
    }

    /** Answers the folder picker with the stand-in folder. */
    public static void chooseFolder(Activity activity) {
        Uri tree = PhoneStubs.folderTreeUri();
        answer(activity, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }
}
