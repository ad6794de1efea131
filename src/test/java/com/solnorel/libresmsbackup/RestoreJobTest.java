/*
 * Tests the restore path from picking an archive on the main screen to rows landing in the SMS,
 * MMS and call log providers. The UI tests seed the providers, build an archive from them with the
 * app's own backup code, and then mostly empty the providers before restoring, so the counts show
 * what came back. UI steps tap through the restore dialogs. Background work is forced through
 * MainActivity.restoreExecutor before the session's state and counts are read. The RestoreSession
 * statics are shared across tests and reset after each one, and other tests run a restore without
 * the UI or feed crafted archive contents.
 */
package com.solnorel.libresmsbackup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.charset.StandardCharsets;

import app.archive.ArchiveFormat;
import app.archive.SmsBackup;
import app.backup.CharReader;
import app.backup.RestoreSession;
import app.backup2.RestoreCounts;
import phone.PhoneStubs;

@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {
    /**
     * Bytes written into the seeded MMS image part and compared byte for byte after restore.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 7};
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void end() {
        // The active session and its callbacks are static, so a test that ends mid-restore would
        // otherwise leave them to the next test.
        RestoreSession.active = null;
        RestoreSession.callbacks.clear();
    }

    @Test
    public void restoresAnArchiveOnceFromTheMainScreen() throws Exception {
        MainActivity activity = start();
        Uri archive = archive(null, true, true);
        empty();
        RoleManager roles = context.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        pick(activity, archive);
        choose(true, true);
        // Messages need the SMS role: the app asks for it, and goes on once the role is held.
        button(AlertDialog.BUTTON_POSITIVE);
        // Without the held role the session waits in state 8; granting the role and answering the
        // role request with RESULT_OK lets it go on.
        assertEquals(8, activity.restoreSession.state);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        Screen.answer(activity, Activity.RESULT_OK, null);
        drain();

        // Counts read SMS, calls, MMS, RCS, skipped, failed, as built by counts().
        assertEquals(11, activity.restoreSession.state);
        assertEquals("3 2 1 0 0 0", counts(activity.restoreSession.counts));
        // The result string takes the counts in the resource's own argument order, not the
        // counts() order.
        shown(activity, activity.getString(R.string.main_restore_result, 3, 1, 0, 2, 0, 0));
        // Restored SMS must each be given a thread.
        assertEquals(3, count("content://sms", "thread_id > 0"));
        assertEquals(2, count("content://call_log/calls", null));
        long mms = onlyId("content://mms");
        // Both seeded address rows of the MMS come back with their types.
        assertEquals(2, count("content://mms/" + mms + "/addr", "type IN (137, 151)"));
        long part = onlyId("content://mms/" + mms + "/part");
        try (InputStream in = resolver.openInputStream(Uri.parse("content://mms/part/" + part))) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }

        // The same archive again: all of it is already there.
        button(AlertDialog.BUTTON_POSITIVE);
        // Closing the result dialog drops the session from the activity, so the second pick starts
        // a fresh one.
        assertNull(activity.restoreSession);
        pick(activity, archive);
        choose(true, true);
        drain();
        // Nothing new is written: all 6 items, 3 SMS, 2 calls and 1 MMS, are counted as skipped,
        // and the providers hold no duplicates.
        assertEquals("0 0 0 0 6 0", counts(activity.restoreSession.counts));
        assertEquals(3, count("content://sms", null));
        assertEquals(1, count("content://mms", null));
    }

    @Test
    public void encryptedArchiveNeedsItsPassword() throws Exception {
        MainActivity activity = start();
        Uri archive = archive("correct horse", true, true);
        empty();
        pick(activity, archive);
        // An encrypted archive stops at state 2 until a password is given in the dialog.
        assertEquals(2, activity.restoreSession.state);
        password("wrong horse");
        assertEquals(11, activity.restoreSession.state);
        shown(activity, activity.getString(R.string.error_wrong_password));
        // The providers were emptied before picking, so 0 proves the wrong password wrote nothing.
        assertEquals(0, count("content://call_log/calls", null) + count("content://sms", null));

        button(AlertDialog.BUTTON_POSITIVE);
        pick(activity, archive);
        password("correct horse");
        // Only the call log is chosen, so the two calls come back and no messages are counted.
        choose(false, true);
        drain();
        assertEquals("0 2 0 0 0 0", counts(activity.restoreSession.counts));
    }

    @Test
    public void offersWhatTheArchiveHoldsAndRefusesOtherFiles() throws Exception {
        MainActivity activity = start();
        Uri callsOnly = archive(null, false, true);
        Uri messagesOnly = archive(null, true, false);
        pick(activity, callsOnly);
        // A kind the archive lacks is shown with a count of 0 and not offered; the calls-only
        // archive offers its two calls.
        assertChoice("Messages (0)", false);
        assertChoice("Call log (2)", true);
        // Unticking the one offered choice and pressing restore only shows a toast, and the dialog
        // stays open to be cancelled.
        choose(false, false);
        assertEquals(activity.getString(R.string.restore_choose_one), ShadowToast.getTextOfLatestToast());
        button(AlertDialog.BUTTON_NEGATIVE);

        pick(activity, messagesOnly);
        // The message count, 4, is the three SMS plus the MMS.
        assertChoice("Messages (4)", true);
        assertChoice("Call log (0)", false);
        button(AlertDialog.BUTTON_NEGATIVE);

        // A plain text file is not an archive: the session ends in state 11 with the no-source
        // error shown.
        pick(activity, document("notes.txt", "just some notes".getBytes(StandardCharsets.UTF_8)));
        assertEquals(11, activity.restoreSession.state);
        shown(activity, activity.getString(R.string.error_no_source));
        // A recreated screen (the phone turned) shows the restore where it stood.
        activity.recreate();
        Screen.idle();
        assertTrue(Screen.dialog().isShowing());
        assertNotNull(Screen.find(dialogView(), activity.getString(R.string.error_no_source)));
    }

    @Test
    public void cancellingAtTheRoleStepEndsTheRestore() throws Exception {
        MainActivity activity = start();
        Uri archive = archive(null, true, false);
        empty();
        // The SMS role is available but never granted, so restoring messages waits for it.
        shadowOf(context.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        pick(activity, archive);
        choose(true, false);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(RestoreSession.isActive());
        // Cancel on the waiting dialog while the role screen is still open.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(RestoreSession.isActive());
        assertNull(activity.restoreSession);
        // Cancelling before the role is granted writes no messages.
        assertEquals(0, count("content://sms", null) + count("content://mms", null));
    }

    @Test
    public void skipsWhatThePhoneHoldsAndRestoresChatsAsSms() throws Exception {
        PhoneStubs.install();
        // The chats are inserted before the archive is made.
        seed();
        // A chat dated in seconds, one without text, one the phone holds as an SMS.
        insert("content://im/chat", "address", "+15550007", "body", "See you at eight", "date", 1700000200L);
        insert("content://im/chat", "address", "+15550008", "date", 1700000300L);
        insert("content://im/chat", "address", "+15550001", "body", "Hello", "date", 1700000000000L);
        Uri archive = archive(null, true, true);
        // Deleting one SMS and the 5-second call, then overwriting the MMS image, leaves the phone
        // missing or differing in exactly those items.
        resolver.delete(Uri.parse("content://sms"), "body = ?", new String[] {"Third"});
        resolver.delete(Uri.parse("content://call_log/calls"), "duration = ?", new String[] {"5"});
        // The phone's MMS differs from the archived one in its image bytes only.
        write(Uri.parse("content://mms/part/" + onlyId("content://mms/part")), new byte[] {9, 9, 9});
        // The SMS, the call, the MMS whose image differs (so the phone then holds two MMS) and one
        // chat are restored; 4 items are skipped and 1 fails.
        assertEquals("1 1 1 1 4 1", counts(restore(archive)));
        assertEquals(2, count("content://mms", null));
        // The chat dated 1700000200 in seconds comes back as a type 1 SMS dated 1700000200000 in
        // milliseconds, with a thread.
        assertEquals(1, count("content://sms", "address = '+15550007' AND body = 'See you at eight'"
                + " AND date = 1700000200000 AND type = 1 AND thread_id > 0"));
    }

    @Test
    public void manifestRefusesMalformedPayloads() throws Exception {
        PhoneStubs.install();
        // One SMS object with the field "c" followed by 1024 more, c0 to c1023, so 1025 fields.
        StringBuilder wide = new StringBuilder("{\"schema\":2,\"sms\":[{\"c\":1");
        for (int i = 0; i < 1024; i++) wide.append(",\"c").append(i).append("\":1");
        // A duplicated key, the over-wide object and arrays nested 130 deep must each be refused.
        String[] refused = {
            "{\"schema\":2,\"sms\":[],\"sms\":[]}",
            wide.append("}]}").toString(),
            "{\"schema\":2,\"x\":" + "[".repeat(130) + "]".repeat(130) + "}",
        };
        for (String json : refused) {
            try {
                // Opening must throw IOException for each payload; if a stage does open, close()
                // releases it before fail() reports the payload.
                SmsBackup.openRestoreStage(context, payload(json), new char[0]).close();
                fail("accepted " + json.substring(0, 20));
            } catch (IOException expected) {
                // a file that cannot be read
            }
        }
    }

    private MainActivity start() throws IOException {
        MainActivity activity = Screen.start(Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        seed();
        return activity;
    }

    private void seed() throws IOException {
        // Seeds three SMS, two calls and one MMS with two address rows and an image part; the MMS
        // date is in seconds while SMS and call dates are in milliseconds.
        insert("content://sms", "address", "+15550001", "body", "Hello", "date", 1700000000000L, "type", 1);
        insert("content://sms", "address", "+15550001", "body", "Grüße, 你好 👋", "date", 1700000001000L, "type", 2);
        insert("content://sms", "address", "+15550002", "body", "Third", "date", 1700000002000L, "type", 1);
        insert("content://call_log/calls", "number", "+15550001", "date", 1700000003000L, "duration", 42, "type", 1);
        insert("content://call_log/calls", "number", "+15550003", "date", 1700000004000L, "duration", 5, "type", 3);
        // The new MMS id is the last segment of its returned Uri and keys its addr and part
        // tables.
        String id = insert("content://mms", "date", 1700000005L, "msg_box", 1, "m_type", 132, "sub", "Photo",
                "ct_t", "application/vnd.wap.multipart.related", "m_id", "mid-1").getLastPathSegment();
        insert("content://mms/" + id + "/addr", "address", "+15550001", "type", 137, "charset", 106);
        insert("content://mms/" + id + "/addr", "address", "+15559999", "type", 151, "charset", 106);
        write(insert("content://mms/" + id + "/part", "seq", 0, "ct", "image/png", "cl", "pic.png"), IMAGE);
    }

    private Uri insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate name and value, and every value is stored in its String form; an odd
        // count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return resolver.insert(Uri.parse(uri), values);
    }

    private void empty() {
        // A null selection deletes every row of each table.
        for (String uri : new String[] {"sms", "mms", "call_log/calls"}) resolver.delete(Uri.parse("content://" + uri), null, null);
    }

    private int count(String uri, String selection) {
        try (Cursor cursor = resolver.query(Uri.parse(uri), null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private long onlyId(String uri) {
        try (Cursor cursor = resolver.query(Uri.parse(uri), new String[] {"_id"}, null, null, null)) {
            // Exactly one row is required; the seeded MMS and its single part meet this.
            assertTrue(uri, cursor.getCount() == 1 && cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    private Uri write(Uri uri, byte[] bytes) throws IOException {
        // Mode "wt" truncates first, so writing 3 bytes over the 10-byte image leaves exactly
        // those 3 bytes.
        try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
            out.write(bytes);
        }
        return uri;
    }

    private Uri document(String name, byte[] bytes) throws IOException {
        // New documents go into the root document of the stubbed folder tree.
        Uri tree = PhoneStubs.folderTreeUri();
        return write(DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)), "application/octet-stream", name), bytes);
    }

    /** What the app's backup makes of the stand-ins, in a new document. */
    private Uri archive(String password, boolean messages, boolean calls) throws IOException {
        Uri document = document("sms-backup.lsb", new byte[0]);
        // The archive is encrypted exactly when a password is given.
        SmsBackup.createBackup(context, document, password == null ? null : password.toCharArray(),
                password != null, messages, calls, false);
        return document;
    }

    private Uri payload(String json) throws IOException {
        Uri document = document("crafted.lsb", new byte[0]);
        // Wraps the JSON in the app's archive writer with no password, so the restore code reads
        // it as an archive.
        try (OutputStream out = ArchiveFormat.openArchiveWriter(
                new BufferedOutputStream(resolver.openOutputStream(document, "wt")), context, null, false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return document;
    }

    private RestoreCounts restore(Uri archive) throws IOException {
        // A plain archive needs no password: null, as createBackup takes it.
        try (app.archive.RestoreSession stage = SmsBackup.openRestoreStage(context, archive, null)) {
            // Runs a restore of messages and calls directly on the stage, without the main screen
            // or its dialogs.
            return stage.restore(context, true, true, new CharReader(new RestoreSession(archive), new long[1]));
        }
    }

    private static String counts(RestoreCounts c) {
        // For example "3 2 1 0 0 0" is three SMS, two calls and one MMS, with nothing skipped or
        // failed.
        return c.smsRestored + " " + c.callsRestored + " " + c.mmsRestored + " " + c.rcsRestored
                + " " + c.skipped + " " + c.failed;
    }

    private static void drain() throws Exception {
        Screen.drain(MainActivity.restoreExecutor);
    }

    private static void button(int which) {
        Screen.dialog().getButton(which).performClick();
        Screen.idle();
    }

    private static void shown(Activity activity, String text) {
        assertNotNull(text, Screen.find(activity.getWindow().getDecorView(), text));
    }

    private static void pick(MainActivity activity, Uri document) throws Exception {
        Screen.tap(activity, R.string.main_entry_restore);
        // Answers the document picker with the archive, then drains the executor so the archive is
        // read before the next dialog step.
        Screen.answer(activity, Activity.RESULT_OK, new Intent().setData(document));
        drain();
    }

    /** Ticks the dialog's two choices as asked, then taps its restore button. */
    private static void choose(boolean messages, boolean calls) {
        boolean[] wanted = {messages, calls};
        for (int i = 0; i < 2; i++) {
            // Box 0 is taken as the messages choice and box 1 as calls, in view-tree order.
            CheckBox box = first(dialogView(), CheckBox.class, new int[] {i});
            // Disabled boxes are left alone, and a box already as wanted is not clicked, since a
            // click toggles it.
            if (box.isEnabled() && box.isChecked() != wanted[i]) box.performClick();
        }
        button(AlertDialog.BUTTON_POSITIVE);
    }

    private static void password(String text) throws Exception {
        first(dialogView(), EditText.class, new int[] {0}).setText(text);
        button(AlertDialog.BUTTON_POSITIVE);
        drain();
    }

    private static void assertChoice(String label, boolean offered) {
        CheckBox box = (CheckBox) Screen.find(dialogView(), label);
        // A choice counts as offered only when it is enabled and already ticked.
        assertEquals(label, offered, box.isEnabled() && box.isChecked());
    }

    private static View dialogView() {
        return Screen.dialog().getWindow().getDecorView();
    }

    /** The skip-th view of the type. */
    private static <T extends View> T first(View view, Class<T> type, int[] skip) {
        // skip is one counter shared by the whole walk and decremented only at views of the type,
        // so {1} passes over the first match in depth-first order and returns the second; the
        // result is null if there are fewer matches.
        if (type.isInstance(view) && skip[0]-- == 0) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, skip);
                if (found != null) return found;
            }
        }
        return null;
    }
}
