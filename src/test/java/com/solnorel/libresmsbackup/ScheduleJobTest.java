/*
 * Drives scheduled backups from end to end. Choices made on MainActivity's screen set an
 * AlarmManager alarm. Firing that alarm enqueues a JobScheduler job, whose service writes an
 * archive into the PhoneStubs document folder, prunes older archives and posts a result
 * notification. Other tests write BackupScheduler's preferences directly and send its alarm
 * PendingIntent with the job refused, so ScheduledBackupReceiver runs the backup on its own
 * executor, and Screen.drain must flush that executor before results are read. Helpers seed named
 * files into the folder, list them back through the tree's child documents and read the next
 * alarm's trigger time for comparison.
 */
package com.solnorel.libresmsbackup;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;
import android.view.*;
import android.widget.NumberPicker;

import app.backup.BackupScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DateFormat;
import java.time.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import phone.PhoneStubs;

/** Scheduled backups, their notifications, and retention. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {
    /**
     * Granted in one go by tests that set the schedule through preferences rather than the screen,
     * so no permission prompt comes up during the run.
     */
    private static final String[] GRANTS = {READ_SMS, READ_CALL_LOG, POST_NOTIFICATIONS};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The scheduler's own store: keys such as enabled, mode, folder_uri, last_success and the
     * retention_* values are written and read here.
     */
    private final SharedPreferences prefs = BackupScheduler.getPreferences(app);
    /**
     * Backup options such as scope and encryption, kept apart from the scheduler's store; tests
     * set keys here for one case and clear them afterwards.
     */
    private final SharedPreferences options = app.getSharedPreferences("backup_options", 0);
    private final Uri tree = PhoneStubs.folderTreeUri();
    /**
     * The Backups document inside the tree: seed creates files under it, names lists its children,
     * and deleting it empties or removes the folder.
     */
    private final Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, "Backups");

    @Test
    public void dailyScheduleRunsFromAlarmToPublishedArchive() throws Exception {
        // Only SMS and call-log access is granted at start, which leaves POST_NOTIFICATIONS for
        // the schedule flow to request.
        MainActivity activity = Screen.start(READ_SMS, READ_CALL_LOG);
        ContentValues sms = new ContentValues();
        sms.put("address", "+15550100");
        sms.put("body", "hello");
        // A single inbox message, so the run's summary later reports 1 as its first count.
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        Screen.tap(activity, R.string.main_entry_schedule);
        button(BUTTON_NEGATIVE); // without encryption
        // Once encryption is declined, the screen asks for a folder, and the answer is the
        // PhoneStubs tree with persistable grants.
        Screen.chooseFolder(activity);
        // The schedule asks to post its notifications, and the person allows it.
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        shadowOf(Screen.dialog()).clickOnItem(1); // daily
        pickTime(7, 30);
        // The expected trigger is the next 07:30. At 06:00 that is today's 07:30. At 09:00
        // next.isAfter(now) fails, so a day is added and it becomes tomorrow's.
        ZonedDateTime now = ZonedDateTime.now(), next = now.withHour(7).withMinute(30).withSecond(0).withNano(0);
        assertEquals((next.isAfter(now) ? next : next.plusDays(1)).toInstant().toEpochMilli(), trigger());
        View root = activity.getWindow().getDecorView();
        assertNotNull(Screen.find(root, activity.getString(R.string.schedule_daily_at,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date.from(next.toInstant())))));

        // Five older backups; five are kept by default, so the oldest goes after the run.
        List<String> seeded = new ArrayList<>();
        // Each seed is one more day back, so seeded.get(0) is the newest and index 4 the oldest.
        for (int day = 1; day <= 5; day++) seeded.add(seed(LocalDateTime.now().minusDays(day), ".lsb"));
        // Firing the alarm broadcasts to the receiver, which here enqueues job 4817 rather than
        // backing up directly.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Screen.idle();
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(4817));
        ScheduledBackupJobService service = Robolectric.buildService(ScheduledBackupJobService.class).create().get();
        // Starts the service by hand, with parameters carrying the same job id the scheduler
        // enqueued.
        service.onStartJob(new JobParameters(null, null, 4817, null, null, null, 0, false, false, false,
                null, null, null));
        // Waits at most 60 seconds for the service's background work, then idles so main-thread
        // callbacks run before the finished flag is checked.
        service.pendingTask.get(60, TimeUnit.SECONDS);
        Screen.idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        List<String> names = names();
        // Worked count: 5 seeded plus 1 new makes 6, and keeping 5 drops the oldest seed, index 4.
        // Removing the four newest seeds, indices 0 to 3, must then leave only the new archive.
        assertEquals(5, names.size());
        names.removeAll(seeded.subList(0, 4));
        assertEquals(1, names.size()); // the new archive, published
        assertTrue(names.get(0), BackupScheduler.isBackupFileName(names.get(0)) && !seeded.contains(names.get(0)));
        assertTrue(prefs.getLong("last_success", 0) > 0);
        Bundle done = notification().extras;
        assertEquals(app.getString(R.string.notification_backup_complete_title), done.getString(Notification.EXTRA_TITLE));
        // The formatted summary's first count matches the one inserted message; the remaining
        // figures are all zero.
        assertEquals(app.getString(R.string.backup_result_summary, 1, 0, 0, 0), done.get(Notification.EXTRA_TEXT).toString());

        Screen.tap(activity, R.string.main_entry_schedule);
        button(BUTTON_NEGATIVE);
        // Item 0 turns the schedule off. The pending alarm must be cancelled, not only the status
        // text changed.
        shadowOf(Screen.dialog()).clickOnItem(0); // off
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNotNull(Screen.find(root, activity.getString(R.string.schedule_off)));
    }

    @Test
    public void runThatCannotStartNotifiesAndItsTapOpensTheStep() throws Exception {
        // PhoneStubs is installed without starting the screen; the failure notification's tap
        // starts the screen later.
        PhoneStubs.install();
        shadowOf(app).grantPermissions(GRANTS);
        // Mode 1 with a folder set is a daily schedule, enabled without going through any dialog.
        prefs.edit().putBoolean("enabled", true).putInt("mode", 1).putString("folder_uri", tree.toString()).apply();
        // The job is refused: the receiver runs the backup on its executor.
        shadowOf(app.getSystemService(JobScheduler.class)).failOnJob(4817);
        // Each cause is set up on its own and undone before the next, so each run fails for that
        // one reason. Excluding both SMS and calls leaves nothing in scope.
        options.edit().putBoolean("include_sms", false).putBoolean("include_calls", false).apply();
        openFromFailure("scope", R.string.scope_dialog_title);
        options.edit().clear().apply();
        // With options back at their defaults, denying call-log access is the only cause left, and
        // the expected action is permission.
        shadowOf(app).denyPermissions(READ_CALL_LOG);
        openFromFailure("permission", R.string.main_permission_title);
        shadowOf(app).grantPermissions(READ_CALL_LOG);
        // Encryption is on with no manual_password stored, and the tap must open the password
        // step.
        options.edit().putBoolean("encryption_enabled", true).apply();
        openFromFailure("encryption", R.string.main_password_title);
        options.edit().clear().apply();
        // Deleting the Backups document makes the run fail on its folder. That tap opens the
        // folder picker rather than a dialog, so title is 0 and the picker intent is checked
        // instead.
        DocumentsContract.deleteDocument(app.getContentResolver(), folder);
        MainActivity activity = openFromFailure("folder", 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** A scheduled run while the screen is in the background shows on its status line when it comes back. */
    @Test
    public void statusLineShowsTheScheduledRunWhenTheScreenResumes() throws Exception {
        PhoneStubs.install();
        shadowOf(app).grantPermissions(GRANTS);
        // setup() drives the activity to resumed, and with no run yet the status line shows no
        // backup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        assertNotNull(Screen.find(root, app.getString(R.string.main_status_no_backup)));
        // Pausing before the run means only the resume path can refresh the status line.
        controller.pause();
        prefs.edit().putBoolean("enabled", true).putInt("mode", 1).putString("folder_uri", tree.toString()).apply();
        shadowOf(app.getSystemService(JobScheduler.class)).failOnJob(4817);
        // Sending the alarm's PendingIntent delivers the same broadcast the alarm would.
        BackupScheduler.getAlarmIntent(app).send();
        Screen.idle();
        // Because the job is refused, the receiver backs up on backupExecutor; drain runs that
        // work and its main-thread follow-ups before last_success is read.
        Screen.drain(ScheduledBackupReceiver.backupExecutor);
        long last = prefs.getLong("last_success", 0);
        assertTrue(last > 0);
        controller.resume();
        assertNotNull(Screen.find(root, app.getString(R.string.main_status_last_backup, MainActivity.formatDateTime(last))));
    }

    @Test
    public void retentionDialogsSaveAndTheSummaryFollows() {
        MainActivity activity = Screen.start();
        Screen.tap(activity, R.string.main_entry_retention);
        Screen.tap(dialogView(), activity.getString(R.string.main_retention_simple));
        // Simple retention rows show plural strings, so the row is found by the text formatted for
        // 10.
        String ten = activity.getResources().getQuantityString(R.plurals.backup_sets_count, 10, 10);
        Screen.tap(dialogView(), ten);
        button(BUTTON_POSITIVE);
        // Once saved, the main screen's summary shows that same plural string.
        assertEquals(ten, activity.retentionView.getText().toString());

        Screen.tap(activity, R.string.main_entry_retention);
        Screen.tap(dialogView(), activity.getString(R.string.main_retention_periodic));
        Screen.tap(dialogView(), activity.getString(R.string.retention_last_week)); // 7 daily
        Screen.tap(dialogView(), activity.getString(R.string.retention_advanced));
        // The last-week preset starts daily at 7. Eight minus taps end at 0, because the eighth
        // tap stays at zero, as the final summary showing 0 daily confirms.
        for (int i = 0; i < 8; i++) step(activity, R.string.retention_daily, 1);
        button(BUTTON_POSITIVE); // nothing would be kept: refused
        assertTrue(Screen.dialog().isShowing());
        // The refused save leaves the stored summary at the earlier simple value.
        assertEquals(ten, activity.retentionView.getText().toString());
        // One plus on weekly and two on monthly, from zero, give the 0, 1, 2 the summary expects.
        step(activity, R.string.retention_weekly, 3);
        step(activity, R.string.retention_monthly, 3);
        step(activity, R.string.retention_monthly, 3);
        button(BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.main_retention_periodic_summary, 0, 1, 2),
                activity.retentionView.getText().toString());
    }

    /** app.backup instrumented, so BackupScheduler reads the clock the test sets. */
    @Test
    @Config(instrumentedPackages = "app.backup")
    public void nextTriggerPerMode() {
        // A folder plus encryption with a stored password let the schedule dialogs below go
        // straight to the frequency list, with no encryption or folder question.
        MainActivity activity = Screen.start(GRANTS);
        prefs.edit().putString("folder_uri", tree.toString()).apply();
        options.edit().putBoolean("encryption_enabled", true).putString("manual_password", "secret-123").apply();
        // {now: year, month, day, minute past 8; mode, weekday, monthday, hour, minute; next: month, day}
        int[][] cases = {
            {2025, 1, 1, 0, 1, 0, 1, 7, 30, 1, 2}, // daily, passed today (a Wednesday)
            {2025, 1, 1, 1, 1, 0, 1, 9, 0, 1, 1},
            {2025, 1, 1, 2, 2, 4, 1, 7, 30, 1, 8}, // weekly, today but passed
            {2025, 1, 1, 3, 2, 4, 1, 9, 0, 1, 1},
            {2025, 1, 31, 0, 3, 0, 31, 7, 30, 2, 28}, // February is shorter
            {2025, 4, 30, 0, 3, 0, 31, 7, 30, 5, 31}, // April clamps, May does not
        };
        // Trace of the fifth row: the clock reads 31 January 08:00, and monthly on day 31 at 07:30
        // has passed today. The next month is February, which has 28 days in 2025, so the trigger
        // is 28 February 07:30.
        for (int[] c : cases) {
            // Every case runs at 08:xx, with c[3] as the minute, so targets at hour 7 have passed
            // today and those at hour 9 are still ahead.
            setClock(c[0], c[1], c[2], 8, c[3]);
            prefs.edit().putBoolean("enabled", true).putInt("mode", c[4]).putInt("weekday", c[5])
                    .putInt("monthday", c[6]).putInt("hour", c[7]).putInt("minute", c[8]).apply();
            BackupScheduler.scheduleNextBackup(app);
            // The row is the assertion message, so a failure names the case that broke.
            assertEquals(Arrays.toString(c), at(c[0], c[9], c[10], c[7], c[8]), trigger());
        }
        // Weekly on Sunday and monthly on the 31st, chosen on the screen.
        setClock(2029, 1, 3, 8, 0); // a Wednesday
        Screen.tap(activity, R.string.main_entry_schedule);
        shadowOf(Screen.dialog()).clickOnItem(2);
        // Weekly is item 2. The trigger must land on 7 January, the Sunday after Wednesday 3
        // January, which ties weekday item 0 to Sunday.
        shadowOf(Screen.dialog()).clickOnItem(0);
        pickTime(7, 30);
        assertEquals(at(2029, 1, 7, 7, 30), trigger());
        Screen.tap(activity, R.string.main_entry_schedule);
        shadowOf(Screen.dialog()).clickOnItem(3);
        ((NumberPicker) ((ViewGroup) shadowOf(Screen.dialog()).getView()).getChildAt(0)).setValue(31);
        // Day 31 is confirmed first. January has 31 days, so nothing is clamped and the trigger
        // from 3 January is 31 January.
        button(BUTTON_POSITIVE);
        pickTime(7, 30);
        assertEquals(at(2029, 1, 31, 7, 30), trigger());
    }

    @Test
    public void pruningPerMode() throws Exception {
        PhoneStubs.install();
        prefs.edit().putString("folder_uri", tree.toString()).apply();
        LocalDate today = LocalDate.now();
        // yesterday is noon of the previous day and before is a day earlier; both fall before
        // today's start.
        LocalDateTime yesterday = today.minusDays(1).atTime(12, 0), before = yesterday.minusDays(1);
        // Keep 2: plain and encrypted files of one stamp count once; pending ones go after an hour.
        prefs.edit().putInt("retention_keep", 2).apply();
        // These three stay besides the two newest. The .lsb.enc shares yesterday's stamp with a
        // .lsb, the .partial is stamped five minutes ahead, and the .txt is left alone.
        List<String> others = Arrays.asList(seed(yesterday, ".lsb.enc"),
                seed(LocalDateTime.now().plusMinutes(5), ".lsb.partial"), seed(before, ".txt"));
        // A .partial stamped two days ago is past the hour, so it is absent from the expected
        // survivors.
        seed(before, ".lsb.partial");
        // With keep 2, today's and yesterday's .lsb stay and the one from the day before goes.
        assertPrunes(others, 2, today.atStartOfDay(), yesterday, before);

        // Periodic: the newest backup of each of the last N days, weeks or months.
        prefs.edit().putString("retention_mode", "periodic").putInt("retention_daily", 3)
                .putInt("retention_weekly", 0).putInt("retention_monthly", 0).apply();
        // Daily 3: today 00:00:01, yesterday and before are each the newest of their day. Today
        // 00:00 loses to 00:00:01 on the same day, and the fourth day back is outside the
        // three-day window.
        assertPrunes(List.of(), 3, today.atTime(0, 0, 1), yesterday, before, today.atStartOfDay(),
                before.minusDays(1));
        prefs.edit().putInt("retention_daily", 0).putInt("retention_weekly", 2).apply();
        // with(MONDAY) stays inside the current ISO week, so monday is the start of this week.
        LocalDateTime monday = today.with(DayOfWeek.MONDAY).atStartOfDay();
        // Weekly 2: monday+1s leads this week and monday-6d, last week's Tuesday, leads last week.
        // monday loses to +1s, monday-7d loses to -6d, and monday-8d belongs to the week before.
        assertPrunes(List.of(), 2, monday.plusSeconds(1), monday.minusDays(6), monday, monday.minusDays(7),
                monday.minusDays(8));
        prefs.edit().putInt("retention_weekly", 0).putInt("retention_monthly", 2).apply();
        LocalDateTime first = today.withDayOfMonth(1).atStartOfDay();
        // Monthly 2: first+1s leads this month and the 2nd of last month leads last month. first,
        // the 1st of last month and two months back are all pruned.
        assertPrunes(List.of(), 2, first.plusSeconds(1), first.minusMonths(1).plusDays(1), first,
                first.minusMonths(1), first.minusMonths(2));
    }

    /** Seeds a backup at each time and prunes: the first keep of them and others stay. */
    private void assertPrunes(List<String> others, int keep, LocalDateTime... times) throws Exception {
        // TreeSet makes the comparison ignore order and starts from the survivors that are not
        // seeded here.
        TreeSet<String> kept = new TreeSet<>(others);
        for (int i = 0; i < times.length; i++) {
            String name = seed(times[i], ".lsb");
            // Times are listed with the ones to keep first, since only indices below keep are
            // expected to survive.
            if (i < keep) kept.add(name);
        }
        BackupScheduler.pruneOldBackups(app);
        assertEquals(kept, new TreeSet<>(names()));
        // Deleting the folder and installing PhoneStubs again gives each call an empty Backups
        // folder.
        DocumentsContract.deleteDocument(app.getContentResolver(), folder); // emptied for the next case
        PhoneStubs.install();
    }

    /** Fires the alarm's broadcast; opens the failure notification's tap, showing title's dialog. */
    private MainActivity openFromFailure(String action, int title) throws Exception {
        BackupScheduler.getAlarmIntent(app).send();
        Screen.idle();
        // The refused job sends the run to the receiver's executor, so its work and the
        // notification it posts only exist after draining.
        Screen.drain(ScheduledBackupReceiver.backupExecutor);
        Notification failed = notification();
        assertEquals(app.getString(R.string.notification_backup_failed_title), failed.extras.get(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent, and its
        // notification_action extra names the step to open.
        Intent tap = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(action, tap.getStringExtra("notification_action"));
        // Starting MainActivity with that intent is what brings up the step; title 0 skips the
        // dialog check for steps that open something else.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        if (title != 0) assertEquals(app.getString(title), shadowOf(Screen.dialog()).getTitle());
        return activity;
    }

    private Notification notification() {
        // Success and failure results are both read from notification 402, so each read sees the
        // latest post.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(402);
    }

    private String seed(LocalDateTime time, String extension) throws Exception {
        // Names use the scheduler's own timestamp format, so pruning reads the stamp back from the
        // name.
        String name = "sms-backup-" + BackupScheduler.FILE_TIMESTAMP_FORMAT.format(time) + extension;
        DocumentsContract.createDocument(app.getContentResolver(), folder, "application/octet-stream", name);
        return name;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Lists only the display names of the Backups folder's children, reached through the tree
        // URI.
        try (Cursor c = app.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                "Backups"), new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private long trigger() {
        // The earliest pending alarm's trigger, in epoch milliseconds, the same unit at() returns.
        return alarms().peekNextScheduledAlarm().triggerAtTime;
    }

    private static long at(int y, int m, int d, int h, int min) {
        // Builds the instant in the system default zone, the zone ZonedDateTime.now() uses in the
        // first test.
        return ZonedDateTime.of(y, m, d, h, min, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void setClock(int y, int m, int d, int h, int min) {
        // The boolean result is asserted, so a refused clock change fails the case instead of
        // letting it run on another time.
        assertTrue(SystemClock.setCurrentTimeMillis(at(y, m, d, h, min)));
    }

    private static void pickTime(int hour, int minute) {
        ((TimePickerDialog) Screen.dialog()).updateTime(hour, minute);
        // The positive button confirms the picked time, and the tests read the alarm's trigger
        // right after.
        button(BUTTON_POSITIVE);
    }

    private static void button(int which) {
        // Idle after each click, so dialogs and posted work settle before the next step looks at
        // the screen.
        Screen.dialog().getButton(which).performClick();
        Screen.idle();
    }

    private static View dialogView() {
        return Screen.dialog().getWindow().getDecorView();
    }

    /** Taps the minus (1) or plus (3) of the stepper row titled title. */
    private static void step(MainActivity activity, int title, int child) {
        // The title sits in a container one level below the stepper row, so the row's buttons are
        // two parents up.
        View texts = (View) Screen.find(dialogView(), activity.getString(title)).getParent();
        ((ViewGroup) texts.getParent()).getChildAt(child).performClick();
    }
}
