/*
 * Exercises the components that act as the default SMS app. SmsDeliverReceiver joins a
 * concatenated message into one unread inbox row, and RespondViaMessageService sends a reply as
 * one or several parts. Including restricted messages makes MainActivity request ROLE_SMS through
 * RoleManager and record the previous default package in SharedPreferences. After a backup, or
 * when the option is turned off, the screen offers the role back through the default apps settings
 * and clears the record. The roles helper must run before any role request, so that ROLE_SMS is
 * available and OTHER_SMS_APP reads as the current default.
 */
package com.solnorel.libresmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.nio.charset.StandardCharsets;

import phone.PhoneStubs;

@RunWith(RobolectricTestRunner.class)
public class SmsRoleTest {
    /**
     * Reported as the default SMS package before the role is taken, so it is the name each record
     * is expected to hold.
     */
    private static final String OTHER_SMS_APP = "org.example.messages";

    @Test
    public void smsDeliverStoresTwoPartsAsOneUnreadMessage() {
        PhoneStubs.install();
        Context context = RuntimeEnvironment.getApplication();
        // Two parts of one message, and the assertions expect a single row joining them in
        // sequence order.
        deliver(context, new Object[]{pdu("Hello, ", 1), pdu("world", 2)});
        // An empty PDU array is delivered as well and must not add a row, which keeps the count at
        // 1.
        deliver(context, new Object[0]);

        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+15550100", c.getString(c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)));
            assertEquals("Hello, world", c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY)));
            // READ and SEEN both 0 mark the message as new.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(Telephony.Sms.READ)));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(Telephony.Sms.SEEN)));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, c.getInt(c.getColumnIndexOrThrow(Telephony.Sms.TYPE)));
        }
    }

    @Test
    public void respondViaMessageSendsTheTextAndStops() {
        PhoneStubs.install();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // respond returns the service's shadow, and isStoppedBySelf shows the service stopped
        // itself after handling the intent.
        assertTrue(respond("On my way").isStoppedBySelf());
        // The destination is the number from the smsto: URI, without its scheme.
        assertEquals("5550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", sms.getLastSentTextMessageParams().getText());

        // 200 characters exceed a single SMS, so the text goes out as two parts that rejoin to the
        // original.
        String longText = "x".repeat(200);
        assertTrue(respond(longText).isStoppedBySelf());
        assertEquals(2, sms.getLastSentMultipartTextMessageParams().getParts().size());
        assertEquals(longText, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

        // Clearing the recorded sends means the null checks below prove that nothing was sent
        // without text.
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        // No EXTRA_TEXT at all: nothing is sent, yet the service still stops.
        assertTrue(respond(null).isStoppedBySelf());
        assertNull(sms.getLastSentTextMessageParams());
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    /** A backup of restricted messages takes the role through RoleManager and then offers it back. */
    @Test
    public void backupThatTookTheRoleHandsItBack() throws Exception {
        MainActivity activity = Screen.start(Manifest.permission.READ_SMS);
        ShadowRoleManager roles = roles(activity);
        // Calls are excluded, matching the single READ_SMS grant, and restricted messages are on,
        // so the backup asks for the role first.
        options(activity).edit().putBoolean("include_sms", true).putBoolean("include_calls", false)
                .putBoolean("include_restricted_messages", true).apply();
        Screen.tap(activity, R.string.main_entry_backup_now);
        Screen.chooseFolder(activity);
        // Because restricted messages are included, the folder answer leads to the role dialog.
        askForRole(activity);
        // The role is marked as held before the request is answered, so the screen finds the role
        // granted.
        roles.addHeldRole(RoleManager.ROLE_SMS);
        Screen.answer(activity, MainActivity.RESULT_OK, null);
        // The backup runs on MainActivity.backupExecutor, and draining lets it finish and show the
        // switch-back dialog.
        Screen.drain(MainActivity.backupExecutor);

        // restore_sms_role records that the role is to be handed back after the backup, and to
        // which package.
        SharedPreferences record = activity.getSharedPreferences("restore_sms_role", Context.MODE_PRIVATE);
        assertTrue(record.getBoolean("switch_back_pending", false));
        assertEquals(OTHER_SMS_APP, record.getString("previous_package", null));
        assertEquals(activity.getString(R.string.main_switch_back_title), title(Screen.dialog()));
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // peek leaves the request queued, so Screen.answer below can take it and return the
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, settings.intent.getAction());
        assertEquals(MainActivity.REQUEST_DEFAULT_APPS, settings.requestCode);

        // The person picks the other app there; back on the screen the record is done with.
        roles.removeHeldRole(RoleManager.ROLE_SMS);
        // Returning from settings with the role gone empties the whole record.
        Screen.answer(activity, MainActivity.RESULT_CANCELED, null);
        assertTrue(record.getAll().isEmpty());
    }

    /** A screen recreated after the role was taken for restricted messages still offers it back. */
    @Test
    public void recreatedScreenHandsTheRoleBackAfterABackup() throws Exception {
        PhoneStubs.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowRoleManager roles = roles(activity);
        options(activity).edit().putBoolean("include_calls", false).apply();
        // Here the role is taken from the scope dialog before any backup is made.
        toggleRestrictedInScope(activity);
        askForRole(activity);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        Screen.answer(activity, MainActivity.RESULT_OK, null);

        // The backup runs on a new activity instance, so the offer cannot rely on the first
        // instance's fields.
        activity = controller.recreate().get();
        Screen.tap(activity, R.string.main_entry_backup_now);
        Screen.chooseFolder(activity);
        // askForRole is not called here, because with the role already held the backup runs
        // without the role dialog.
        Screen.drain(MainActivity.backupExecutor);
        assertEquals(activity.getString(R.string.main_switch_back_title), title(Screen.dialog()));
        assertEquals(OTHER_SMS_APP, activity.getSharedPreferences("restore_sms_role", Context.MODE_PRIVATE)
                .getString("previous_package", null));
    }

    /**
     * Including restricted messages asks for the role and records who held it; excluding them
     * clears that record and offers the role back, and a phone without a default apps screen says so.
     */
    @Test
    public void restrictedMessagesAskForTheRoleAndExcludingThemClearsTheRecord() {
        MainActivity activity = Screen.start(Manifest.permission.READ_SMS);
        ShadowRoleManager roles = roles(activity);
        // One toggle turns restricted messages on and brings up the role dialog at once.
        toggleRestrictedInScope(activity);
        assertTrue(options(activity).getBoolean("include_restricted_messages", false));
        askForRole(activity);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        Screen.answer(activity, MainActivity.RESULT_OK, null);
        // restricted_sms_role is separate from restore_sms_role and notes that the role was
        // changed for this option.
        SharedPreferences record = activity.getSharedPreferences("restricted_sms_role", Context.MODE_PRIVATE);
        assertTrue(record.getBoolean("changed_by_us", false));
        assertEquals(OTHER_SMS_APP, record.getString("previous_package", null));

        // The second toggle turns the option off; the record empties and the switch-back dialog
        // appears.
        toggleRestrictedInScope(activity);
        assertFalse(options(activity).getBoolean("include_restricted_messages", true));
        assertTrue(record.getAll().isEmpty());
        assertEquals(activity.getString(R.string.main_switch_back_title), title(Screen.dialog()));

        // checkActivities(true) makes starting an unresolved intent fail, so the default apps
        // settings cannot open and the screen reports it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(activity.getString(R.string.main_default_apps_unavailable), message(Screen.dialog()));
    }

    // ----- helpers ------------------------------------------------------------

    private static ShadowRoleManager roles(MainActivity activity) {
        ShadowRoleManager roles = shadowOf(activity.getSystemService(RoleManager.class));
        // Makes ROLE_SMS requestable and reports OTHER_SMS_APP as the current default, which is
        // the state the role request starts from.
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
        return roles;
    }

    private static SharedPreferences options(Context context) {
        return context.getSharedPreferences("backup_options", Context.MODE_PRIVATE);
    }

    /** The default-SMS dialog is showing: Continue starts the RoleManager request for the SMS role. */
    private static void askForRole(MainActivity activity) {
        assertEquals(activity.getString(R.string.main_default_sms_title), title(Screen.dialog()));
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        Intent expected = activity.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS);
        // filterEquals compares the intent's action, data, type, component and categories but not
        // its extras, so the role name extra is checked separately.
        assertTrue(expected.filterEquals(request.intent));
        assertEquals(RoleManager.ROLE_SMS, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertEquals(MainActivity.REQUEST_SMS_ROLE, request.requestCode);
    }

    private static void toggleRestrictedInScope(MainActivity activity) {
        Screen.tap(activity, R.string.main_entry_scope);
        AlertDialog scope = Screen.dialog();
        // The tap reaches the restricted row's nearest clickable ancestor and flips it; OK then
        // saves the scope.
        Screen.tap(scope.getWindow().getDecorView(), activity.getString(R.string.main_scope_restricted));
        scope.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void deliver(Context context, Object[] pdus) {
        // Sent by component to SmsDeliverReceiver alone, with the pdus and format extras an
        // SMS_DELIVER broadcast carries.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setComponent(new ComponentName(context, SmsDeliverReceiver.class))
                .putExtra("pdus", pdus).putExtra("format", "3gpp");
        context.sendBroadcast(intent);
        // Idling runs the broadcast's receiver before the inbox is queried.
        Screen.idle();
    }

    /** A GSM SMS-DELIVER PDU from +15550100, UCS-2 text, part seq of a two-part concatenated message. */
    private static byte[] pdu(String text, int seq) {
        // Two bytes per character with no byte-order mark, so body.length is twice the text
        // length.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {
                0x00,                                   // no SMSC
                0x44,                                   // SMS-DELIVER, more messages, user data header
                0x08, (byte) 0x91, 0x51, 0x55, 0x10, 0x00, // originating address +15550100
                0x00, 0x08,                             // protocol id, UCS-2
                0x42, 0x50, 0x21, 0x31, 0x54, 0x00, 0x00, // 2024-05-12 13:45:00 UTC
                (byte) (6 + body.length),               // user data length in octets
                0x05, 0x00, 0x03, 0x2A, 0x02, (byte) seq // concatenation: ref 42, 2 parts
        };
        // The PDU is the header followed directly by the text bytes.
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    private static org.robolectric.shadows.ShadowService respond(String text) {
        // The number comes from the smsto: URI, and the send assertions read it back.
        Intent intent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5550100"));
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        ServiceController<RespondViaMessageService> service =
                Robolectric.buildService(RespondViaMessageService.class, intent).create().startCommand(0, 1);
        return shadowOf(service.get());
    }
}
