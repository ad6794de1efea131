/*
 * Drives the main screen through its display settings and the about screen under Robolectric,
 * checking what the user would see. A display dialog leads to theme and language pickers. Choosing
 * a row saves it to the "display" preferences and recreates the activity, so the helpers hand back
 * the new activity from the controller and later checks run on that one. Colour checks compare the
 * root view's background with the day and night values of R.color.bg, and the about tests read the
 * intents each row starts. The report test seeds private data and a failed restore, then checks
 * that the diagnostic text leaves the private data out.
 */
package com.solnorel.libresmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.backup.BackupScheduler;
import app.backup.BackupSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import phone.PhoneStubs;

@RunWith(RobolectricTestRunner.class)
public class DisplayAboutTest {
    /**
     * Robolectric's application for this test; the preferences and resources read below come from
     * it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Holds the display choices: an int "theme_mode" and a string "language", where an empty
     * language is the system default.
     */
    private SharedPreferences display() {
        return app.getSharedPreferences("display", Context.MODE_PRIVATE);
    }

    /** The main screen under a controller, so that recreate() hands over the new activity. */
    private static ActivityController<MainActivity> startMain() {
        // Stubs are installed before the activity is built, so the screen finds them from its
        // first onCreate.
        PhoneStubs.install();
        // setup() takes the activity through create, start and resume; idling afterwards lets
        // posted work finish before any assertion.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.idle();
        return controller;
    }

    /** Display entry, then the theme or language row, then the picker; returns the picker. */
    private static AlertDialog openPicker(Activity main, int rowRes) {
        // The display dialog must be open first, because the row is tapped by its text inside that
        // dialog's window, and the dialog the row opens is the picker returned.
        Screen.tap(main, R.string.display_title);
        Screen.tap(Screen.dialog().getWindow().getDecorView(), main.getString(rowRes));
        return Screen.dialog();
    }

    /** Picks row which in the picker; the screen is recreated and the new activity returned. */
    private static MainActivity choose(ActivityController<MainActivity> controller, AlertDialog picker, int which) {
        MainActivity before = controller.get();
        // Clicking an item saves the choice and recreates the screen; idling runs the recreation.
        shadowOf(picker).clickOnItem(which);
        Screen.idle();
        // A recreated screen is a new instance, so a reference kept from before would point at the
        // old activity; callers must go on with the returned one.
        assertNotEquals("screen recreated", before, controller.get());
        return controller.get();
    }

    private static int background(Activity activity) {
        // The layout's root is the first child of the content frame; its background must be a
        // plain ColorDrawable, or the cast throws.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    /** "What to back up" and the password prompt: their texts stand out from the dialog's background. */
    private static void assertDialogsReadable(MainActivity main) {
        Screen.tap(main, R.string.main_entry_scope);
        assertReadable(Screen.dialog(), main.getString(R.string.main_scope_messages));
        Screen.dialog().dismiss();
        // Turning encryption on is what brings up the password prompt.
        main.encryptionSwitch.setChecked(true);
        Screen.idle();
        assertReadable(Screen.dialog(), main.getString(R.string.main_password_message));
        // Cancelling closes the prompt without saving a password, so later steps start from the
        // same state.
        Screen.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
    }

    /** The contrast of the text's colour on the dialog theme's background is at least 3:1. */
    private static void assertReadable(AlertDialog dialog, String text) {
        TypedValue background = new TypedValue();
        // The background is taken from the dialog's own theme, not the activity's; the attribute
        // must resolve or the test fails.
        assertTrue(dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true));
        float bg = Color.luminance(background.data);
        float ink = Color.luminance(Screen.find(dialog.getWindow().getDecorView(), text).getCurrentTextColor());
        // Ratio of relative luminances, each offset by 0.05: a background of 0.0 with ink of 0.1
        // gives (0.1 + 0.05) / (0.0 + 0.05) = 3, the smallest passing value, and black on white
        // gives 21.
        float contrast = (Math.max(bg, ink) + 0.05f) / (Math.min(bg, ink) + 0.05f);
        assertTrue(text + ": " + contrast, contrast >= 3f);
    }

    private int nightBg() {
        // Works on a copy of the current configuration, so changing its night bits leaves the
        // app's own configuration untouched.
        Configuration night = new Configuration(app.getResources().getConfiguration());
        // Clears only the night-mode bits and sets them to yes, keeping the UI mode type bits as
        // they were.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        // Resolving R.color.bg through a context for that configuration gives the night value
        // without switching the app into night mode.
        return app.createConfigurationContext(night).getColor(R.color.bg);
    }

    private static AboutActivity openAbout(Activity main) {
        Screen.tap(main, R.string.about_title);
        // The about row only fires an intent, which Robolectric records instead of starting, so
        // the activity is built here from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        Screen.idle();
        return about;
    }

    @Test
    public void themeChoiceRecreatesTheScreenInItsColours() {
        // The day and night backgrounds must differ, or the checks below could not tell the themes
        // apart.
        int day = app.getColor(R.color.bg);
        int night = nightBg();
        assertNotEquals(day, night);
        // Saved before the screen starts: theme 2, the dark choice, and German, so the first
        // screen must already come up dark.
        display().edit().putInt("theme_mode", 2).putString("language", "de").commit();
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        assertEquals(night, background(main));
        // Readability is checked in the dark theme here and again after switching to day.
        assertDialogsReadable(main);

        // The display dialog shows what is saved.
        Screen.tap(main, R.string.display_title);
        View shown = Screen.dialog().getWindow().getDecorView();
        assertNotNull(Screen.find(shown, main.getString(R.string.display_dark)));
        assertNotNull(Screen.find(shown, "Deutsch"));
        Screen.dialog().dismiss();

        AlertDialog picker = openPicker(main, R.string.display_theme);
        // The picker pre-checks the saved row, 2.
        assertEquals(2, picker.getListView().getCheckedItemPosition());
        main = choose(controller, picker, 1);
        // Row 1 saves theme 1 and gives the day background, both on the root view and when the
        // recreated activity resolves the colour itself.
        assertEquals(1, display().getInt("theme_mode", -1));
        assertEquals(day, background(main));
        assertEquals(day, main.getColor(R.color.bg));
        assertDialogsReadable(main);

        main = choose(controller, openPicker(main, R.string.display_theme), 2);
        assertEquals(2, display().getInt("theme_mode", -1));
        assertEquals(night, background(main));
        // The about screen, opened from the night main screen, resolves the same night colour.
        assertEquals(night, openAbout(main).getColor(R.color.bg));

        // System default follows the device: light device, day colours; dark device, night ones.
        main = choose(controller, openPicker(main, R.string.display_theme), 0);
        assertEquals(0, display().getInt("theme_mode", -1));
        assertEquals(day, background(main));
        // With theme 0 the colour follows the device: switching Robolectric's qualifiers to night
        // and recreating turns the background to the night value.
        RuntimeEnvironment.setQualifiers("+night");
        controller.recreate();
        assertEquals(night, background(controller.get()));
    }

    @Test
    public void languageChoiceRecreatesTheScreenInItsLocaleAndDirection() {
        // A weekly schedule is saved first so the main screen has a date and time to format in
        // each language; the German check below expects "Jeden Sonntag um 21:15".
        BackupScheduler.getPreferences(app).edit().putBoolean("enabled", true).putInt("mode", 2)
                .putInt("weekday", 1).putInt("hour", 21).putInt("minute", 15).commit();
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        int previous = 0;
        // Row 0 is the system default, tested after the loop, so the loop starts at 1 and visits
        // each listed language in order.
        for (int i = 1; i < BackupSettings.LANGUAGE_CODES.length; i++) {
            String code = BackupSettings.LANGUAGE_CODES[i];
            AlertDialog picker = openPicker(main, R.string.display_language);
            // Each picker must show the previous pass's choice as checked: position 0 on the first
            // pass, since no language is saved yet.
            assertEquals(code, previous, picker.getListView().getCheckedItemPosition());
            main = choose(controller, picker, i);
            assertEquals(code, display().getString("language", null));
            Configuration config = main.getResources().getConfiguration();
            assertEquals(code, config.getLocales().get(0).getLanguage());
            // Only Arabic and Persian are expected right to left, and the configuration and the
            // recreated root view must both agree.
            int direction = code.equals("ar") || code.equals("fa")
                    ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
            assertEquals(code, direction, config.getLayoutDirection());
            View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(code, direction, root.getLayoutDirection());
            if (code.equals("de")) {
                // Its own texts, and dates, times and weekday names in the language.
                assertNotNull(Screen.find(root, "Jetzt sichern"));
                assertNotNull(Screen.find(root, "Jeden Sonntag um 21:15"));
            }
            if (code.equals("ar")) {
                AboutActivity about = openAbout(main);
                assertEquals("ar", about.getResources().getConfiguration().getLocales().get(0).getLanguage());
                // The Arabic about screen must show a single right-pointing angle mark as text.
                assertNotNull(Screen.find(about.getWindow().getDecorView(), "\u203a"));
            }
            previous = i;
        }
        // System default follows the device's language, here a right-to-left one.
        RuntimeEnvironment.setQualifiers("fa-ldrtl");
        main = choose(controller, openPicker(main, R.string.display_language), 0);
        // The system default is saved as an empty string rather than removed; null here would mean
        // the key was missing.
        assertEquals("", display().getString("language", null));
        Configuration config = main.getResources().getConfiguration();
        assertEquals("fa", config.getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, config.getLayoutDirection());
    }

    @Test
    public void aboutOpensFromMainEachLinkViewsItsAddressAndBackCloses() {
        AboutActivity about = openAbout(Screen.start());
        // Each about row's label, paired with the data string its view intent must carry.
        Object[][] links = {
            {R.string.about_created_by_label, "https://libresmsbackup.example"},
            {R.string.about_license_label, "https://www.gnu.org/licenses/gpl-3.0.html"},
            {R.string.about_source_label, "https://github.com/example-dev/Libre-SMS-Backup"},
            {R.string.about_website_label, "https://libresmsbackup.example"},
            {R.string.about_suggestions_label, "https://github.com/example-dev/Libre-SMS-Backup/issues"},
            {R.string.about_contact_label, "mailto:contact@libresmsbackup.example"},
            {R.string.about_donate_label, "https://libresmsbackup.example/#donate"},
        };
        for (Object[] link : links) {
            Screen.tap(about, (Integer) link[0]);
            Intent view = shadowOf(about).getNextStartedActivity();
            // getNextStartedActivity() removes the intent it returns, so each row's tap is checked
            // against its own intent; null means the tap started nothing.
            assertNotNull(link[1].toString(), view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
        assertFalse(about.isFinishing());
        // The back control, found by its single-character label, finishes the about screen.
        Screen.tap(about.getWindow().getDecorView(), "\u2039");
        assertTrue(about.isFinishing());
    }

    /** Opens "Report an issue", presses one of its buttons and returns what it started. */
    private static Intent report(AboutActivity about, int button) {
        // Clears Robolectric's record of earlier alert dialogs, so the assertNotNull below proves
        // this tap opened a new one.
        ShadowAlertDialog.reset();
        Screen.tap(about, R.string.about_report_issue_label);
        AlertDialog dialog = Screen.dialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        Screen.idle();
        return shadowOf(about).getNextStartedActivity();
    }

    private static String reportText(Intent chooser) {
        // The report goes through a chooser that wraps an ACTION_SEND intent, and that intent's
        // EXTRA_TEXT holds the report.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void reportOffersIssuesPagePlainReportAndAnonymizedDiagnostics() throws Exception {
        MainActivity main = Screen.start();
        // What must stay private: a folder, a password, a correspondent's number.
        Uri folder = DocumentsContract.buildTreeDocumentUri("phone.documents", "Quokka Private Archive");
        BackupScheduler.getPreferences(app).edit().putString("folder_uri", folder.toString()).commit();
        // Encryption is turned on so the report can say so; the password itself must not appear.
        BackupSettings.setEncryptionEnabled(app, true);
        BackupSettings.savePassword(app, "Zq7-hidden-pass".toCharArray());
        ContentValues sms = new ContentValues();
        sms.put("address", "+15550199873");
        sms.put("body", "see you at noon");
        sms.put("date", 1_700_000_000_000L);
        sms.put("type", 1);
        assertNotNull(app.getContentResolver().insert(Uri.parse("content://sms"), sms));

        // A restore of an archive that cannot be read fails and is recorded.
        Screen.tap(main, R.string.main_entry_restore);
        // The picked document was never created, so reading it fails.
        Screen.answer(main, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildDocumentUri("phone.documents", "Backups/gone.lsb")));
        // Running the restore executor's queued work makes the failure happen and get recorded
        // before the report is built.
        Screen.drain(MainActivity.restoreExecutor);

        AboutActivity about = openAbout(main);
        // Neutral opens the issues page directly with a view intent.
        Intent issues = report(about, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, issues.getAction());
        assertEquals("https://github.com/example-dev/Libre-SMS-Backup/issues", issues.getDataString());

        // Negative shares only the plain report body from resources.
        String plain = reportText(report(about, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(about.getString(R.string.report_issue_body), plain);

        // Positive shares the plain body followed by diagnostics: versions, the encryption setting
        // and the recorded restore failure.
        String full = reportText(report(about, AlertDialog.BUTTON_POSITIVE));
        assertTrue(full, full.startsWith(plain));
        assertTrue(full, full.contains("App version: 1.0.4 (1)"));
        assertTrue(full, full.contains("Android version: " + Build.VERSION.RELEASE));
        assertTrue(full, full.contains("Encryption: on"));
        assertTrue(full, full.contains("inspection_failed"));
        // Lowercasing makes the search ignore case, so "Quokka" from the folder name is caught as
        // "quokka"; the secrets list is already lowercase.
        String lower = full.toLowerCase(Locale.ROOT);
        for (String secret : new String[] {"5550199873", "quokka", "zq7-hidden-pass", "see you at noon", "gone.lsb"}) {
            assertFalse(secret + " in " + full, lower.contains(secret));
        }
    }
}
