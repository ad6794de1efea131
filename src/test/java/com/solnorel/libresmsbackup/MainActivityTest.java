/*
 * Starts the main screen with nothing configured and checks that every entry row is shown by its
 * text, that the folder and schedule rows say neither is set, and that the encryption switch is
 * visible and off.
 */
package com.solnorel.libresmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsEveryEntry() {
        MainActivity activity = Screen.start();
        View root = activity.getWindow().getDecorView();
        // Each entry is looked up by its text anywhere in the window; the string is also the
        // failure message, so a missing row is named.
        int[] entries = {R.string.display_title, R.string.main_entry_battery, R.string.main_entry_scope,
                R.string.main_entry_folder, R.string.main_entry_schedule, R.string.main_entry_backup_now,
                R.string.main_entry_retention, R.string.main_entry_restore, R.string.about_title,
                R.string.main_encryption_title};
        for (int entry : entries) {
            assertNotNull(activity.getString(entry), Screen.find(root, activity.getString(entry)));
        }
        // The folder and schedule labels say that neither is set yet.
        assertNotNull(Screen.find(root, activity.getString(R.string.folder_not_selected)));
        assertNotNull(Screen.find(root, activity.getString(R.string.schedule_off)));
        Switch encryption = activity.encryptionSwitch;
        assertFalse(encryption.isChecked());
        assertEquals(View.VISIBLE, encryption.getVisibility());
    }
}
