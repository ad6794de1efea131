/*
 * Robolectric tests that drive MainActivity through Screen helper calls (taps, the folder picker,
 * dialogs) and then check what landed in the chosen folder under the app's files directory. The
 * usual order is start to seed the phone, choose a folder, start a backup, drain
 * MainActivity.backupExecutor, then read each archive with open, which runs
 * ArchiveFormat.decryptArchive and parses the result as JSON. Settings are checked through
 * BackupSettings after each dialog closes. One test calls BoundedOutputStream and SmsBackup
 * directly to pin the payload bound and the metadata limits.
 */
package com.solnorel.libresmsbackup;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import android.util.JsonWriter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.archive.ArchiveFormat;
import app.archive.ArchiveTooLargeException;
import app.archive.BoundedOutputStream;
import app.archive.MetadataLimitException;
import app.archive.SmsBackup;
import app.backup.BackupSettings;

@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {
    /**
     * Accented Latin, a dash, CJK and an emoji (a surrogate pair in Java) make the SMS body round
     * trip exercise multi-byte UTF-8.
     */
    private static final String GREETING = "Grüße aus Köln – 你好 👋";
    /**
     * Arbitrary bytes, including 0 and values above 127, written as the MMS part so the dataBase64
     * check proves the part is kept as bytes, not text.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff, 13, 10};
    /**
     * Thirteen characters, which the prompt accepts as long enough in the encryption test.
     */
    private static final String PASSWORD = "correct horse";

    @Test
    public void backUpNowAsksForFolderThenWritesArchiveOfMessagesAndCalls() throws Exception {
        MainActivity activity = start(1);
        Screen.tap(activity, R.string.main_entry_backup_now);
        Screen.chooseFolder(activity);
        // The checks below rely on the queued backup work having run before the screen and folder
        // are read.
        Screen.drain(MainActivity.backupExecutor);

        View root = activity.getWindow().getDecorView();
        assertNotNull(Screen.find(root, "Backups"));
        // The counts match what start(1) seeds: three SMS, one MMS and two calls.
        assertNotNull(Screen.find(root, activity.getString(R.string.backup_result_summary, 3, 1, 0, 2)));
        File[] files = folder(activity);
        assertEquals(1, files.length);
        // Eight digits, a dash, six digits and the .lsb suffix; an encrypted backup adds .enc.
        assertTrue(files[0].getName(), files[0].getName().matches("sms-backup-\\d{8}-\\d{6}\\.lsb"));

        // A null password is passed through as a null char array, for an unencrypted archive.
        JSONObject json = open(activity, files[0], null);
        JSONArray sms = json.getJSONArray("sms");
        assertEquals(3, sms.length());
        // Index 1 is the second seeded SMS, the one whose body is GREETING.
        assertEquals(GREETING, sms.getJSONObject(1).getString("body"));
        // The second seeded call has i = 2, so its duration is 95 rather than 12.
        assertEquals(95, json.getJSONArray("calls").getJSONObject(1).getInt("duration"));
        JSONObject mms = json.getJSONObject("mms").getJSONArray("messages").getJSONObject(0);
        // With one address, i = 0 gives "+1555" + (300 + 0) = "+1555300"; the parentheses make it
        // an addition before the string join.
        assertEquals("+1555300", mms.getJSONArray("addresses").getJSONObject(0)
                .getJSONObject("row").getString("address"));
        JSONObject part = mms.getJSONArray("parts").getJSONObject(0);
        assertArrayEquals(IMAGE, Base64.decode(part.getString("dataBase64"), Base64.DEFAULT));
    }

    @Test
    public void encryptionSwitchAsksPasswordTwiceAndEncryptsTheBackup() throws Exception {
        MainActivity activity = start(1);
        Screen.tap(activity, R.string.main_entry_folder);
        Screen.chooseFolder(activity);

        // Too short, then a mismatch: each refused with its field's error, the prompt stays.
        toggle(activity);
        AlertDialog prompt = Screen.dialog();
        EditText[] fields = fields(prompt);
        // "short12" is seven characters and draws the length error on the first field.
        submit(prompt, "short12", "short12");
        assertEquals(activity.getString(R.string.password_error_length), String.valueOf(fields[0].getError()));
        // Both passwords are long enough, so only the mismatch on the second field is reported.
        submit(prompt, PASSWORD, PASSWORD + "!");
        assertEquals(activity.getString(R.string.password_error_mismatch), String.valueOf(fields[1].getError()));
        assertTrue(prompt.isShowing());
        // Cancelling turns the switch off again.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertFalse(activity.encryptionSwitch.isChecked());
        assertFalse(BackupSettings.hasEncryptionPassword(activity));

        toggle(activity);
        submit(Screen.dialog(), PASSWORD, PASSWORD);
        // Screen.dialog() still returns the prompt, now closed after a valid pair.
        assertFalse(Screen.dialog().isShowing());
        assertTrue(activity.encryptionSwitch.isChecked());
        assertTrue(BackupSettings.isEncryptionEnabled(activity));

        Screen.tap(activity, R.string.main_entry_backup_now);
        Screen.drain(MainActivity.backupExecutor);
        File[] files = folder(activity);
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("sms-backup-\\d{8}-\\d{6}\\.lsb\\.enc"));
        assertEquals(GREETING, open(activity, files[0], PASSWORD)
                .getJSONArray("sms").getJSONObject(1).getString("body"));
        try {
            // Decryption with the wrong password must end in an IOException; any other outcome
            // fails.
            open(activity, files[0], "wrong password");
            fail("a wrong password opened the archive");
        } catch (IOException expected) {
        }

        // Turning it off asks first, then forgets the password.
        toggle(activity);
        // The password is still stored while the confirmation is open; only the positive button
        // clears it.
        assertTrue(BackupSettings.hasEncryptionPassword(activity));
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertFalse(activity.encryptionSwitch.isChecked());
        assertFalse(BackupSettings.isEncryptionEnabled(activity));
        assertFalse(BackupSettings.hasEncryptionPassword(activity));
    }

    @Test
    public void scopeDialogSavesChoicesAndAnEmptyScopeAsksForOne() throws Exception {
        MainActivity activity = start(0);
        View root = activity.getWindow().getDecorView();
        Screen.tap(activity, R.string.main_entry_folder);
        Screen.chooseFolder(activity);
        String messages = activity.getString(R.string.main_scope_messages);
        String calls = activity.getString(R.string.main_scope_calls);
        String restricted = activity.getString(R.string.main_scope_restricted);
        // With nothing saved yet, the scope summary lists messages and calls joined by a middle
        // dot.
        assertNotNull(Screen.find(root, messages + " \u00b7 " + calls));

        // Restricted messages alone: messages are saved with them.
        setScope(activity, messages, calls, restricted);
        assertTrue(BackupSettings.hasSmsScope(activity));
        assertFalse(BackupSettings.hasCallLogScope(activity));
        assertTrue(BackupSettings.includesRestrictedMessages(activity));
        // Choosing restricted messages alone still turns on the SMS scope, and the summary shows
        // both.
        assertNotNull(Screen.find(root, messages + " \u00b7 " + restricted));

        // Tapping messages and restricted again clears both, leaving no scope at all.
        setScope(activity, messages, restricted);
        assertFalse(BackupSettings.hasSmsScope(activity));
        assertFalse(BackupSettings.includesRestrictedMessages(activity));
        assertNotNull(Screen.find(root, activity.getString(R.string.main_scope_none)));

        Screen.tap(activity, R.string.main_entry_backup_now);
        assertNotNull(Screen.find(Screen.dialog().getWindow().getDecorView(),
                activity.getString(R.string.main_scope_needed)));
        // The scope prompt appears instead of a backup, so the folder stays empty.
        assertEquals(0, folder(activity).length);
    }

    @Test
    public void failedBackupLeavesNoFileAndShowsTheError() throws Exception {
        // An MMS with more addresses than a backup may hold stops the backup half-written.
        MainActivity activity = start(4097);
        Screen.tap(activity, R.string.main_entry_backup_now);
        Screen.chooseFolder(activity);
        Screen.drain(MainActivity.backupExecutor);
        View root = activity.getWindow().getDecorView();
        // No partial archive is left behind after the failure.
        assertEquals(0, folder(activity).length);
        String manual = activity.getString(R.string.status_manual_backup);
        assertNotNull(Screen.find(root, activity.getString(R.string.status_detail_error, manual,
                activity.getString(R.string.backup_error_metadata_limit))));

        // The chosen folder removed since: the backup cannot start.
        File backups = new File(activity.getFilesDir(), "phone-documents/Backups");
        // File.delete removes only an empty directory, so this holds only because the failed
        // backup left no file.
        assertTrue(backups.delete());
        Screen.tap(activity, R.string.main_entry_backup_now);
        Screen.drain(MainActivity.backupExecutor);
        assertNotNull(Screen.find(root, activity.getString(R.string.status_detail_error, manual,
                activity.getString(R.string.main_folder_unavailable))));
    }

    @Test
    public void archiveSizeAndMetadataLimits() throws Exception {
        MainActivity activity = start(0);
        // The payload bound takes what fits (it decrypts whole) and refuses one byte more.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // The final true makes this an encrypting writer, as e.encrypted confirms below.
        BoundedOutputStream payload = ArchiveFormat.openArchiveWriter(
                new BufferedOutputStream(archive), activity, PASSWORD.toCharArray(), true);
        // The bound is set to five bytes so "hello" fills it exactly and the next byte is the
        // sixth.
        payload.remaining = 5;
        payload.write("hello".getBytes(StandardCharsets.UTF_8));
        try {
            payload.write('!');
            fail("the bound let a byte through");
        } catch (ArchiveTooLargeException e) {
            assertTrue(e.encrypted);
        }
        payload.close();
        // The refused byte leaves the five written bytes readable after close.
        assertEquals("hello", decrypt(activity, archive.toByteArray(), PASSWORD));
        // Metadata: 1024 fields in a row pass, 1025 do not; nor does a value of 4 MiB in UTF-8.
        try (MatrixCursor fits = row(1024); MatrixCursor over = row(1025)) {
            SmsBackup.writeRow(new JsonWriter(new StringWriter()), fits, null);
            SmsBackup.writeRow(new JsonWriter(new StringWriter()), over, null);
            fail("1025 fields were written");
        } catch (MetadataLimitException expected) {
        }
        // Each euro sign takes 3 bytes in UTF-8: 1398101 of them give 4194303 bytes, one under 4
        // MiB (4194304), while 1398102 give 4194306, just over.
        char[] wide = new char[1398102];
        Arrays.fill(wide, '\u20ac');
        try {
            SmsBackup.measureJsonString(new String(wide));
            fail("a 4 MiB value was accepted");
        } catch (MetadataLimitException expected) {
        }
    }

    /** The main screen; unless 0, the phone holds 3 SMS, 2 calls and an MMS with an image and that many addresses. */
    private static MainActivity start(int mmsAddresses) throws IOException {
        MainActivity activity = Screen.start(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        // With 0, nothing is seeded and the phone stays empty.
        if (mmsAddresses == 0) return activity;
        ContentResolver resolver = activity.getContentResolver();
        String[] sms = {"+15550101", "Hello there", "+15550101", GREETING, "+15550102", "See you"};
        // i steps 0, 2, 4 over address/body pairs, so each SMS date differs by i milliseconds.
        for (int i = 0; i < 6; i += 2) {
            resolver.insert(Uri.parse("content://sms/inbox"), values("address", sms[i], "body", sms[i + 1],
                    "date", 1700000000000L + i));
        }
        for (int i = 1; i <= 2; i++) {
            // Numbers become "+15550201" and "+15550202"; type is 1 or 2.
            resolver.insert(Uri.parse("content://call_log/calls"), values("number", "+1555020" + i,
                    "date", 1700000300000L + i, "duration", i == 1 ? 12 : 95, "type", i));
        }
        Uri mms = resolver.insert(Uri.parse("content://mms"), values("date", 1700000400L, "msg_box", 1,
                "m_type", 132, "sub", "Photo"));
        Uri part = resolver.insert(Uri.withAppendedPath(mms, "part"),
                values("seq", 0, "ct", "image/png", "cl", "photo.png"));
        try (OutputStream out = resolver.openOutputStream(part)) {
            out.write(IMAGE);
        }
        // Only the first address gets the 137 type; every later one gets 151.
        ContentValues[] addresses = new ContentValues[mmsAddresses];
        for (int i = 0; i < mmsAddresses; i++) {
            addresses[i] = values("address", "+1555" + (300 + i), "type", i == 0 ? 137 : 151, "charset", 106);
        }
        // With 4097 entries this one bulk insert seeds all the addresses for the limit test.
        resolver.bulkInsert(Uri.withAppendedPath(mms, "addr"), addresses);
        return activity;
    }

    private static ContentValues values(Object... pairs) {
        ContentValues row = new ContentValues();
        // Keys and values alternate; every value is stored as its String.valueOf text. An
        // odd-length argument list throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return row;
    }

    /** The files in the stand-in's folder "Backups", the picker's answer. */
    private static File[] folder(MainActivity activity) {
        // The directory is Backups under phone-documents in the app's files directory; listFiles
        // returns null once it no longer exists.
        return new File(activity.getFilesDir(), "phone-documents/Backups").listFiles();
    }

    private static JSONObject open(MainActivity activity, File file, String password) throws Exception {
        return new JSONObject(decrypt(activity, Files.readAllBytes(file.toPath()), password));
    }

    private static String decrypt(MainActivity activity, byte[] archive, String password) throws Exception {
        // The decrypted text goes through a temporary file in the cache directory, because
        // decryptArchive writes to a stream, and is then read back as UTF-8.
        File plain = File.createTempFile("archive", ".json", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(plain)) {
            ArchiveFormat.decryptArchive(new BufferedInputStream(new ByteArrayInputStream(archive)), out,
                    password == null ? null : password.toCharArray());
        }
        return new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8);
    }

    /** One row of _id (left out of a backup) and the given number of other fields. */
    private static MatrixCursor row(int fields) {
        String[] columns = new String[fields + 1];
        for (int i = 0; i <= fields; i++) columns[i] = i == 0 ? "_id" : "c" + i;
        MatrixCursor cursor = new MatrixCursor(columns);
        // An array of fields + 1 nulls gives every column a null value; moveToFirst puts the
        // cursor on that row so writeRow can read it.
        cursor.addRow(new Object[fields + 1]);
        cursor.moveToFirst();
        return cursor;
    }

    /** Opens the scope dialog, taps the given choices and saves. */
    private static void setScope(MainActivity activity, String... taps) {
        Screen.tap(activity, R.string.main_entry_scope);
        AlertDialog dialog = Screen.dialog();
        // Taps toggle the dialog's current choices, so the same label tapped twice over two calls
        // turns a choice on and then off.
        for (String choice : taps) Screen.tap(dialog.getWindow().getDecorView(), choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    /** Taps the encryption switch; a prompt wires its buttons once shown. */
    private static void toggle(MainActivity activity) {
        activity.encryptionSwitch.performClick();
        Screen.idle();
    }

    private static void submit(AlertDialog prompt, String password, String repeat) {
        EditText[] fields = fields(prompt);
        fields[0].setText(password);
        fields[1].setText(repeat);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    /** The password fields, below the prompt's message. */
    private static EditText[] fields(AlertDialog dialog) {
        ViewGroup box = (ViewGroup) Screen.find(dialog.getWindow().getDecorView(),
                dialog.getContext().getString(R.string.main_password_message)).getParent();
        // Index 0 is the message view; the two password fields follow it in the same parent.
        return new EditText[] {(EditText) box.getChildAt(1), (EditText) box.getChildAt(2)};
    }
}
