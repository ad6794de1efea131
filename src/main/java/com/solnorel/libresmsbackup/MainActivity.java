/*
 * The main screen, built entirely in code like AboutActivity. onCreate stacks a header with the app
 * mark above a scrolling body: the status line, the battery banner, the two actions (back up now,
 * restore) and one row per setting (folder, scope, encryption, schedule, retention, battery,
 * display, About). Each row hands its tap to MainMenuClickListener, and the dialogs those taps open
 * are wired to the listener classes in app.backup, which call back into the flows below: the manual
 * backup, the folder picker, the password prompt, the schedule and retention pickers, the restore
 * session and the SMS role. Request codes: 11 restore archive, 12 folder, 13 SMS role, 15 read
 * permissions for backup and schedule, 16 permissions for a restore, 17 default apps settings,
 * 18 exact alarm settings and 19 notifications.
 */
package com.solnorel.libresmsbackup;

import app.archive.BackupResult;
import app.backup.ActivityAction;
import app.backup.BackupFailureRunnable;
import app.backup.BackupScheduler;
import app.backup.BackupSettings;
import app.backup.BooleanArrayCheckListener;
import app.backup.CallbackRunner;
import app.backup.CheckVisibilityListener;
import app.backup.ClearTextOnDismiss;
import app.backup.ConfirmDialogListener;
import app.backup.CounterStepListener;
import app.backup.DefaultSmsListener;
import app.backup.DialogCancelListener;
import app.backup.DialogClickListener;
import app.backup.DialogShowListener;
import app.backup.EncryptionCancelListener;
import app.backup.EncryptionToggleListener;
import app.backup.InsetsPaddingListener;
import app.backup.LoadTask;
import app.backup.LogoView;
import app.backup.MainActivityRunnable;
import app.backup.MainMenuClickListener;
import app.backup.RestoreRoleDialogListener;
import app.backup.RestoreSession;
import app.backup.RestoreTask;
import app.backup.RestrictedOptionsConfirmListener;
import app.backup.RetentionCountsUpdater;
import app.backup.SaveButtonShowListener;
import app.backup.ScheduleTimeListener;
import app.backup.SettingsDialogListener;
import app.backup.SmsRoleUtils;
import app.backup.SwitchOffTask;
import app.backup.TaskRunnable;
import app.backup.ToggleClickListener;
import app.backup2.BackupManifest;
import app.backup2.RestoreCounts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps this screen's part of several flows in fields, many of them public, that the app.backup
 * listener classes read and write directly. A manual backup is a chain of checks in startBackup,
 * and the folder, permission and restricted-role detours end by calling startBackup again from the
 * top. A restore is drawn from its RestoreSession's state number by renderRestoreState. An SMS
 * role taken for a restore or for restricted messages is tracked in the restore_sms_role and
 * restricted_sms_role preferences, so it can be offered back later.
 */
public class MainActivity extends Activity {

    /** Manual backups run here, one at a time. */
    public static final ExecutorService backupExecutor = Executors.newSingleThreadExecutor();
    /** Restore loading and the restore itself run here, one step after the other. */
    public static final ExecutorService restoreExecutor = Executors.newSingleThreadExecutor();

    /**
     * Codes 15 and 16 come back through onRequestPermissionsResult, the others through
     * onActivityResult. The answer to 19 is acted on by neither, because the notification request
     * does not hold anything up.
     */
    public static final int REQUEST_RESTORE_FILE = 11;
    static final int REQUEST_FOLDER = 12;
    static final int REQUEST_SMS_ROLE = 13;
    public static final int REQUEST_READ_PERMISSIONS = 15;
    static final int REQUEST_RESTORE_PERMISSIONS = 16;
    public static final int REQUEST_DEFAULT_APPS = 17;
    static final int REQUEST_EXACT_ALARM = 18;
    static final int REQUEST_NOTIFICATIONS = 19;

    /** The restore state drawn while RestoreTask runs (the listeners use 1 to 4, 8 and 11). */
    static final int STATE_RESTORING = 9;
    /** Polls of the SMS role after the role screen answers, 300 ms apart. */
    static final int ROLE_POLLS = 10;

    // What a granted read permission (request code 15) continues with.
    static final int FLOW_NONE = 0;
    /**
     * permissionFlow holds one of these while a read-permission request is open.
     * onRequestPermissionsResult reads it and resets it to FLOW_NONE before acting, so a later
     * result cannot resume the same flow twice.
     */
    static final int FLOW_BACKUP = 1;
    static final int FLOW_SCHEDULE = 2;

    // ----- Fields the listeners read and write ----------------------------
    public RestoreSession restoreSession;
    /**
     * ignoreSwitchChange is raised only around setChecked calls made by code, here in
     * ensureEncryption and in EncryptionCancelListener, and it is lowered right after each one, so
     * it is false again once those calls return.
     */
    public Switch encryptionSwitch;
    public boolean ignoreSwitchChange;
    /**
     * Read and cleared by checkSwitchBack; when it was set, a short toast confirms that the role
     * was handed back.
     */
    public boolean defaultAppsRequested;
    /** This activity made the app the default SMS app; previousSmsPackage held the role before. */
    public boolean smsRoleTaken;
    /**
     * requestDefaultSms fills this with the current default package, but only while the app is not
     * already the default, so asking twice does not record the app itself. onCreate and
     * waitForRestrictedRole copy it from previousPackage.
     */
    public String previousSmsPackage;
    /** Set by DefaultSmsListener: the role request was for restricted messages, and for a backup. */
    public boolean pendingBackupSmsRole;
    /**
     * While true, a REQUEST_SMS_ROLE answer that does not belong to a restore waiting in state 8
     * starts waitForRestrictedRole. That method clears it on success and after its last attempt.
     */
    public boolean restrictedRoleRequest;
    /** The restricted_sms_role record: the role was taken for restricted messages, and from whom. */
    public String previousPackage;
    /**
     * Loaded from restricted_sms_role in onCreate. showSwitchBackIfNeeded offers to give the role
     * back when this is true but restricted messages are no longer included.
     */
    public boolean changedByUs;
    /**
     * Both labels are filled once in onCreate and set again on every onResume.
     */
    public TextView retentionView;
    public TextView scopeView;

    // ----- Screen state -------------------------------------------------
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so that onDestroy removes from RestoreSession.callbacks the same object that
     * onCreate added.
     */
    private final Runnable switchBackCheck = new ActivityAction(this, 5);
    private TextView statusTitle;
    private TextView statusDetail;
    private LinearLayout progressRow;
    private TextView progressLabel;
    private TextView folderView;
    private TextView scheduleView;
    private TextView batteryView;
    private LinearLayout batteryBanner;
    /**
     * Written only by showProgress. While it is true, startBackup returns at once and onResume
     * leaves the status line alone.
     */
    private boolean backupRunning;
    /**
     * Set by pickFolder and read by onFolderChosen. onActivityResult clears both after every
     * folder answer, including a cancel, so a later pick never resumes an older flow.
     */
    private boolean folderThenBackup;
    private boolean folderThenSchedule;
    private int permissionFlow = FLOW_NONE;
    /**
     * Reset to 0 on each role answer for a restore. pollRestoreState increments it before
     * comparing with ROLE_POLLS, so with 10 the session is refused on the check where the count
     * reaches 10.
     */
    private int rolePolls;
    private AlertDialog restoreDialog;
    /**
     * The session state the open restoreDialog was built for. The dialog is updated in place only
     * when both this and the session's state are STATE_RESTORING.
     */
    private int restoreDialogState;
    private TextView restoreProgressText;
    private ProgressBar restoreProgressBar;

    // ----- Static helpers -------------------------------------------------

    public static String formatDateTime(long millis) {
        // Uses the default locale at call time, which wrapLocale set to the app language, with a
        // medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /** The first row of rows that starts with a, b, c, or -1 when none does. */
    public static int indexOfTriple(int[][] rows, int a, int b, int c) {
        // A linear scan that compares only the first three columns, so every row needs at least
        // three elements. For rows {{1,2,3},{4,5,6}} and 4, 5, 6 the result is 1.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == a && rows[i][1] == b && rows[i][2] == c) return i;
        }
        return -1;
    }

    /** The retention rule as BackupScheduler.pruneOldBackups applies it. */
    public static String retentionSummary(MainActivity activity) {
        // Mode 2 is the periodic rule, shown with its daily, weekly and monthly counts; any other
        // mode is shown by keepCount.
        BackupResult r = BackupScheduler.getRetentionSettings(activity);
        if (r.mode == 2) {
            return activity.getString(R.string.main_retention_periodic_summary,
                    r.dailyCount, r.weeklyCount, r.monthlyCount);
        }
        // Counts above 100 keep every backup.
        if (r.keepCount > 100) return activity.getString(R.string.retention_all_sets);
        // The plural form is picked by the count itself. A keepCount of 100 reads as one hundred
        // sets; 101 was already turned into the all-sets text above.
        return activity.getResources().getQuantityString(R.plurals.backup_sets_count, r.keepCount, r.keepCount);
    }

    // ----- View helpers ---------------------------------------------------

    public final int dp(float value) {
        // Adds 0.5 before truncating, so the result rounds to the nearest pixel. At density 2.625,
        // 13 dp is 34.125 + 0.5 = 34.625, which gives 34 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final int color(int resId) {
        // Resolved from the resources of the base context installed by attachBaseContext, so
        // colours follow the forced day or night mode.
        return getResources().getColor(resId);
    }

    public final GradientDrawable roundedBackground(int color, float radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(radiusDp));
        return bg;
    }

    public final TextView createText(String text, float sizeSp, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        // The direction follows the app locale rather than the first strong character, so
        // mixed-script text lines up with the layout.
        tv.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        return tv;
    }

    /** A card row: title and subtitle at the start, valueView at the end, onClick on the row. */
    public final LinearLayout createSwitchRow(String title, String subtitle, TextView valueView,
                                              View.OnClickListener onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(13), dp(16), dp(13));
        row.setBackground(roundedBackground(color(R.color.panel), 15));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(createText(title, 15, color(R.color.text_primary)));
        if (subtitle != null) texts.addView(createText(subtitle, 12, color(R.color.muted)));
        // Width 0 with weight 1 lets the texts take all the width left over, while the value view
        // keeps its own size at the end.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A start margin, so the gap mirrors to the other side in a right-to-left layout.
        valueLp.setMarginStart(dp(12));
        row.addView(valueView, valueLp);
        // The encryption row passes null, so the row itself is not clickable and only its switch
        // reacts.
        if (onClick != null) row.setOnClickListener(onClick);
        return row;
    }

    /** A retention stepper: title and hint, then minus, the count label and plus. */
    public final LinearLayout createStepperRow(String title, String hint, int[] cell, TextView label,
                                               RetentionCountsUpdater updater) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(10), 0, 0);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(createText(title, 14, color(R.color.text_primary)));
        texts.addView(createText(hint, 12, color(R.color.muted)));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // A real minus sign (U+2212) rather than a hyphen. The two CounterStepListeners share the
        // same cell, label and updater, and differ only in their last argument: 0 on minus, 1 on
        // plus.
        TextView minus = createText("\u2212", 20, color(R.color.link));
        minus.setGravity(Gravity.CENTER);
        minus.setOnClickListener(new CounterStepListener(cell, label, updater, 0));
        row.addView(minus, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // A fixed 44 dp width, so the buttons do not move as the count gains or loses digits.
        row.addView(label, new LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView plus = createText("+", 20, color(R.color.link));
        plus.setGravity(Gravity.CENTER);
        plus.setOnClickListener(new CounterStepListener(cell, label, updater, 1));
        row.addView(plus, new LinearLayout.LayoutParams(dp(40), dp(40)));
        return row;
    }

    private LinearLayout.LayoutParams rowParams(int bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, 0, dp(bottomDp));
        return p;
    }

    private TextView valueText(String text) {
        TextView value = createText(text, 13, color(R.color.link));
        // Capped at 150 dp, so a long folder name wraps instead of squeezing the title and
        // subtitle.
        value.setMaxWidth(dp(150));
        return value;
    }

    private LinearLayout dialogBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // No bottom padding, because the dialog's buttons follow the box directly.
        box.setPadding(dp(24), dp(8), dp(24), 0);
        return box;
    }

    // ----- Lifecycle --------------------------------------------------------

    @Override
    public final void attachBaseContext(Context base) {
        // Runs before onCreate, so every resource this activity loads already follows the saved
        // language and theme. Each helper copies the configuration of the context it receives, so
        // the context they return carries both changes.
        Context localized = BackupSettings.wrapLocale(base);
        super.attachBaseContext(BackupSettings.applyDisplaySettings(localized));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(color(R.color.bg));
        // The restricted-role record outlives the screen. smsRoleTaken starts from changedByUs, so
        // a role taken for restricted messages on an earlier screen still counts as taken here.
        SharedPreferences restrictedRole = getSharedPreferences("restricted_sms_role", MODE_PRIVATE);
        changedByUs = restrictedRole.getBoolean("changed_by_us", false);
        previousPackage = restrictedRole.getString("previous_package", null);
        smsRoleTaken = changedByUs;
        previousSmsPackage = previousPackage;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The root takes its direction from the localized configuration, so the rows built below
        // mirror for right-to-left languages.
        root.setLayoutDirection(getResources().getConfiguration().getLayoutDirection());
        root.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        root.setPadding(dp(20), dp(14), dp(20), dp(14));
        root.setBackgroundColor(color(R.color.bg));
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 1));
        setContentView(root);

        // ---- HEADER --------------------------------------------------------
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new LogoView(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView appName = createText(getString(R.string.app_name), 21, color(R.color.text_primary));
        appName.setTypeface(null, Typeface.BOLD);
        titles.addView(appName);
        titles.addView(createText(getString(R.string.tagline_offline_encrypted), 12, color(R.color.subtitle)));
        LinearLayout.LayoutParams titlesLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titlesLp.setMarginStart(dp(12));
        header.addView(titles, titlesLp);
        root.addView(header, rowParams(14));

        // ---- SCROLL BODY ---------------------------------------------------
        ScrollView scroll = new ScrollView(this);
        // fillViewport lets the body stretch to the full scroll height when its content is
        // shorter.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all the height below the header, so the
        // header stays fixed while the body scrolls.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Status card: last outcome, and the progress of a running backup.
        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setPadding(dp(16), dp(14), dp(16), dp(14));
        status.setBackground(roundedBackground(color(R.color.hero_grad_end), 18));
        statusTitle = createText("", 16, color(R.color.text_primary));
        statusDetail = createText("", 12, color(R.color.subtitle));
        status.addView(statusTitle);
        status.addView(statusDetail);
        progressRow = new LinearLayout(this);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressRow.setPadding(0, dp(8), 0, 0);
        progressRow.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
        progressLabel = createText("", 13, color(R.color.text_primary));
        progressLabel.setPadding(dp(10), 0, 0, 0);
        progressRow.addView(progressLabel);
        // Hidden until showProgress makes it visible for a running backup.
        progressRow.setVisibility(View.GONE);
        status.addView(progressRow);
        body.addView(status, rowParams(12));

        // Battery banner, shown while a schedule may be held back by battery optimisation.
        batteryBanner = new LinearLayout(this);
        batteryBanner.setGravity(Gravity.CENTER_VERTICAL);
        batteryBanner.setPadding(dp(12), dp(10), dp(12), dp(10));
        batteryBanner.setBackground(roundedBackground(color(R.color.warning_bg), 12));
        batteryBanner.addView(createText("\u26a0", 16, color(R.color.warning_ink)),
                new LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.WRAP_CONTENT));
        batteryBanner.addView(createText(getString(R.string.main_battery_banner), 12, color(R.color.warning_ink)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The banner and the battery settings row below share MainMenuClickListener type 1.
        batteryBanner.setOnClickListener(new MainMenuClickListener(this, 1));
        body.addView(batteryBanner, rowParams(12));

        // The two actions.
        TextView backupNow = createText(getString(R.string.main_entry_backup_now), 16, color(R.color.accent_ink));
        backupNow.setGravity(Gravity.CENTER);
        backupNow.setTypeface(null, Typeface.BOLD);
        backupNow.setPadding(dp(16), dp(14), dp(16), dp(14));
        backupNow.setBackground(roundedBackground(color(R.color.accent), 16));
        backupNow.setOnClickListener(new MainMenuClickListener(this, 5));
        body.addView(backupNow, rowParams(8));
        TextView restore = createText(getString(R.string.main_entry_restore), 15, color(R.color.text_primary));
        restore.setGravity(Gravity.CENTER);
        restore.setPadding(dp(16), dp(13), dp(16), dp(13));
        restore.setBackground(roundedBackground(color(R.color.panel), 16));
        restore.setOnClickListener(new MainMenuClickListener(this, 7));
        body.addView(restore, rowParams(16));

        // Settings rows.
        folderView = valueText("");
        body.addView(createSwitchRow(getString(R.string.main_entry_folder), getString(R.string.main_entry_folder_hint),
                folderView, new MainMenuClickListener(this, 3)), rowParams(6));
        // Scope and retention are filled here. The folder, schedule and battery labels start empty
        // and are filled by the refresh calls after the rows are built.
        scopeView = valueText(scopeSummary());
        body.addView(createSwitchRow(getString(R.string.main_entry_scope), getString(R.string.main_entry_scope_hint),
                scopeView, new MainMenuClickListener(this, 2)), rowParams(6));
        encryptionSwitch = new Switch(this);
        encryptionSwitch.setContentDescription(getString(R.string.main_encryption_title));
        // The checked state is set before the listener is attached, so the initial value does not
        // reach the listener.
        encryptionSwitch.setChecked(BackupSettings.isEncryptionEnabled(this));
        encryptionSwitch.setOnCheckedChangeListener(new EncryptionToggleListener(this, 2));
        body.addView(createSwitchRow(getString(R.string.main_encryption_title), getString(R.string.main_encryption_hint),
                encryptionSwitch, null), rowParams(6));
        scheduleView = valueText("");
        body.addView(createSwitchRow(getString(R.string.main_entry_schedule), getString(R.string.main_entry_schedule_hint),
                scheduleView, new MainMenuClickListener(this, 4)), rowParams(6));
        retentionView = valueText(retentionSummary(this));
        body.addView(createSwitchRow(getString(R.string.main_entry_retention), getString(R.string.main_entry_retention_hint),
                retentionView, new MainMenuClickListener(this, 6)), rowParams(6));
        batteryView = valueText("");
        body.addView(createSwitchRow(getString(R.string.main_entry_battery), getString(R.string.main_entry_battery_hint),
                batteryView, new MainMenuClickListener(this, 1)), rowParams(6));
        // The chevron points toward the edge that forward means in this layout direction.
        String chevron = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? "\u2039" : "\u203a";
        body.addView(createSwitchRow(getString(R.string.display_title), getString(R.string.main_entry_display_hint),
                valueText(chevron), new MainMenuClickListener(this, 0)), rowParams(6));
        body.addView(createSwitchRow(getString(R.string.about_title), getString(R.string.main_entry_about_hint),
                valueText(chevron), new MainMenuClickListener(this, 8)), rowParams(6));

        // Both refreshes run again on every onResume.
        refreshFolderLabel();
        refreshBatteryBanner();

        // The end of a restore that held the active slot rechecks the SMS role.
        RestoreSession.callbacks.add(switchBackCheck);
        // A restore outlives a recreated screen: the one that claimed the active slot, else the
        // one the previous screen handed on.
        RestoreSession kept = RestoreSession.active != null ? RestoreSession.active
                : (RestoreSession) getLastNonConfigurationInstance();
        // The kept session gets a new onDone bound to this activity, because onDestroy cleared the
        // previous one; renderRestoreState then redraws the dialog for its current state.
        if (kept != null) {
            restoreSession = kept;
            restoreSession.onDone = new ActivityAction(this, 3);
            renderRestoreState();
        }
        // Skipped when the screen is restored from saved state, so a recreated screen does not
        // open the notification's step again.
        if (savedInstanceState == null) handleNotificationAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest notification intent rather than the one that
        // first started the activity.
        setIntent(intent);
        handleNotificationAction(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The newest outcome, a scheduled run's too; a running backup or a restore owns the line.
        if (!backupRunning && restoreSession == null) showLastOutcome();
        refreshFolderLabel();
        refreshBatteryBanner();
        scopeView.setText(scopeSummary());
        retentionView.setText(retentionSummary(this));
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return restoreSession;
    }

    @Override
    protected void onDestroy() {
        RestoreSession.callbacks.remove(switchBackCheck);
        if (restoreDialog != null) restoreDialog.dismiss();
        if (restoreSession != null) restoreSession.onDone = null;
        super.onDestroy();
    }

    /** Opens the step a ScheduledBackupReceiver notification points at. */
    private void handleNotificationAction(Intent intent) {
        // A null intent or a missing extra means no notification step, and nothing happens.
        String action = intent == null ? null : intent.getStringExtra("notification_action");
        if (action == null) return;
        // Handled once, so a recreated screen does not open the step again.
        intent.removeExtra("notification_action");
        switch (action) {
            case "scope":
            case "restricted_messages":
                showScopeDialog();
                break;
            case "permission": {
                // When permissions are missing, the request uses FLOW_NONE, and a grant later
                // refreshes the schedule and the labels in onRequestPermissionsResult. When none
                // are missing, the schedule is refreshed right away.
                String[] missing = missingReadPermissions();
                if (missing.length > 0) askReadPermissions(missing, FLOW_NONE);
                else BackupScheduler.refreshSchedule(this);
                break;
            }
            case "sms_access":
                // If the app already holds the role, asking again would not help, so only a notice
                // is shown.
                if (isDefaultSmsApp()) showSmsUnavailable();
                else showDefaultSmsDialog(false);
                break;
            case "encryption":
                // requestPassword runs the callback at once when a password is already stored, and
                // otherwise asks for one first.
                requestPassword(new CallbackRunner(0));
                break;
            case "folder":
                pickFolder(false, false);
                break;
            case "exact_alarm":
                try {
                    // The answer, request code 18, reschedules the next backup in onActivityResult
                    // whatever its result.
                    startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())), REQUEST_EXACT_ALARM);
                } catch (Exception e) {
                    // Any failure to open the screen, such as no activity to handle it, falls back
                    // to this notice.
                    showNotice(getString(R.string.notification_backup_failed_title),
                            getString(R.string.schedule_exact_needed));
                }
                break;
            default:
                break;
        }
    }

    // ----- Status views -------------------------------------------------------

    public void setStatus(String title, String detail) {
        statusTitle.setText(title);
        statusDetail.setText(detail);
        // A null or empty detail hides the second line instead of leaving a blank gap.
        statusDetail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
    }

    public void showProgress(String label, boolean visible) {
        // backupRunning follows the progress row's visibility, so showing the progress is what
        // marks a backup as running.
        backupRunning = visible;
        progressLabel.setText(label);
        progressRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The outcome of a manual backup, stamped with the current time. */
    public void showBackupStatus(String text, boolean isError) {
        showProgress("", false);
        String when = formatDateTime(System.currentTimeMillis());
        // The title text takes the formatted time as its argument; the outcome text goes on the
        // detail line.
        setStatus(getString(isError ? R.string.status_backup_failed : R.string.main_status_backup_done, when), text);
    }

    public void showNotice(String title, String body) {
        // With a null listener, the button simply dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton(getString(R.string.action_continue), null).show();
    }

    /** The status line on resume: the last manual error, else the newest success of either kind. */
    private void showLastOutcome() {
        SharedPreferences state = BackupScheduler.getPreferences(this);
        // The newest success of either kind, manual or scheduled; 0 when neither has happened.
        long last = Math.max(state.getLong("manual_last_success", 0), state.getLong("last_success", 0));
        long attempt = state.getLong("manual_last_attempt", 0);
        String error = state.getString("manual_last_error", null);
        // The error is shown only when its attempt is at least as recent as the newest success.
        // With an attempt at 1000 and a success at 2000 the success wins; at equal times the error
        // is shown.
        if (error != null && attempt >= last) {
            setStatus(getString(R.string.status_backup_failed, formatDateTime(attempt)),
                    getString(R.string.status_detail_error, getString(R.string.status_manual_backup), error));
        } else if (last > 0) {
            setStatus(getString(R.string.main_status_last_backup, formatDateTime(last)), null);
        } else {
            setStatus(getString(R.string.main_status_no_backup), null);
        }
    }

    /** The folder and schedule labels. */
    public void refreshFolderLabel() {
        folderView.setText(BackupScheduler.getFolderName(this));
        scheduleView.setText(BackupScheduler.describeSchedule(this));
    }

    public String scopeSummary() {
        ArrayList<String> parts = new ArrayList<>();
        if (BackupSettings.hasSmsScope(this)) parts.add(getString(R.string.main_scope_messages));
        if (BackupSettings.hasCallLogScope(this)) parts.add(getString(R.string.main_scope_calls));
        if (BackupSettings.includesRestrictedMessages(this)) parts.add(getString(R.string.main_scope_restricted));
        // Joins the enabled parts with a middle dot, or shows the none text when every part is
        // off.
        return parts.isEmpty() ? getString(R.string.main_scope_none) : TextUtils.join(" \u00b7 ", parts);
    }

    // ----- Back up now --------------------------------------------------------

    /** Walks the checks of a manual backup; each one that fails opens its step and stops. */
    public void startBackup() {
        // Ignores a second tap while a backup is already running.
        if (backupRunning) return;
        // The checks run in a fixed order: folder, scope, permissions, SMS role, then password.
        // Each failing check opens its step and returns, and the resumed flow starts again from
        // this line.
        if (BackupScheduler.getFolderUri(this) == null) {
            pickFolder(true, false);
            return;
        }
        boolean restricted = BackupSettings.includesRestrictedMessages(this);
        // Nothing would be backed up at all, so the scope step is offered before anything else is
        // asked.
        if (!BackupSettings.hasSmsScope(this) && !BackupSettings.hasCallLogScope(this) && !restricted) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.scope_dialog_title))
                    .setMessage(getString(R.string.main_scope_needed))
                    .setNegativeButton(getString(R.string.action_cancel), null)
                    .setPositiveButton(getString(R.string.action_continue), new DialogClickListener(this, 3))
                    .show();
            return;
        }
        String[] missing = missingReadPermissions();
        if (missing.length > 0) {
            askReadPermissions(missing, FLOW_BACKUP);
            return;
        }
        // Restricted messages can be read only by the default SMS app.
        if (restricted && !isDefaultSmsApp()) {
            showDefaultSmsDialog(true);
            return;
        }
        // Encryption without a stored password cannot run unattended, so a password is asked for
        // before the backup.
        if (BackupSettings.isEncryptionEnabled(this) && !BackupSettings.hasEncryptionPassword(this)) {
            requestPassword(new ActivityAction(this, 0));
            return;
        }
        runBackup();
    }

    /** Creates the pending document in the folder and writes the backup into it off the UI thread. */
    public void runBackup() {
        Uri document;
        try {
            // The document is created before the progress row is shown, so a folder that cannot be
            // written is reported through BackupFailureRunnable, with the current time, and no
            // progress ever appears.
            document = BackupScheduler.createBackupFile(this);
        } catch (IOException e) {
            new BackupFailureRunnable(this, getString(R.string.main_folder_unavailable),
                    System.currentTimeMillis()).run();
            return;
        }
        showProgress(getString(R.string.main_backup_running), true);
        // The single-thread executor runs manual backups one after another.
        backupExecutor.execute(new TaskRunnable(this, new Uri[]{document}, 0));
    }

    /** The read permissions the scope needs and the app lacks, as the scheduled run checks them. */
    private String[] missingReadPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        // READ_SMS is needed also when only restricted messages are chosen, not just for the plain
        // SMS scope.
        if ((BackupSettings.hasSmsScope(this) || BackupSettings.includesRestrictedMessages(this))
                && checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_SMS);
        }
        if (BackupSettings.hasCallLogScope(this)
                && checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_CALL_LOG);
        }
        return missing.toArray(new String[0]);
    }

    /** Explains, then requests the permissions with request code 15; flow says what follows. */
    private void askReadPermissions(String[] permissions, int flow) {
        // Stored before the explanation dialog, for onRequestPermissionsResult to read when the
        // system answers.
        permissionFlow = flow;
        new AlertDialog.Builder(this).setTitle(getString(R.string.main_permission_title))
                .setMessage(getString(R.string.main_permission_message))
                .setNegativeButton(getString(R.string.action_cancel), null)
                .setPositiveButton(getString(R.string.action_continue),
                        new RestrictedOptionsConfirmListener(this, permissions, 0))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant needs at least one result and every result granted. An empty array, as from an
        // interrupted request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_READ_PERMISSIONS) {
            // The flow is read and reset before acting, because startBackup or startScheduleSetup
            // may ask again and set a new flow.
            int flow = permissionFlow;
            permissionFlow = FLOW_NONE;
            if (!granted) {
                showNotice(getString(R.string.main_permission_title), getString(R.string.main_permission_denied));
            } else if (flow == FLOW_BACKUP) {
                startBackup();
            } else if (flow == FLOW_SCHEDULE) {
                startScheduleSetup();
            } else {
                BackupScheduler.refreshSchedule(this);
                refreshFolderLabel();
            }
        } else if (requestCode == REQUEST_RESTORE_PERMISSIONS && restoreSession != null) {
            if (granted) checkRestorePermissions(restoreSession);
            else restoreSession.finish(R.string.main_permission_denied);
        }
    }

    // ----- Folder -------------------------------------------------------------

    /** Asks for the backup folder; the flags continue with a backup or the schedule once chosen. */
    public void pickFolder(boolean thenBackup, boolean thenSchedule) {
        folderThenBackup = thenBackup;
        folderThenSchedule = thenSchedule;
        // The persistable flag on the request lets onFolderChosen keep the grant afterwards.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_FOLDER);
        } catch (Exception e) {
            showNotice(getString(R.string.main_entry_folder), getString(R.string.main_folder_picker_missing));
        }
    }

    private void onFolderChosen(Uri tree) {
        try {
            // A persisted grant survives restarts, so later and scheduled runs can still write to
            // the folder.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // The grant of this session still lets the app write; a later run finds out.
        }
        // The folder is stored in the scheduler's preferences, where getFolderUri and
        // getFolderName read it.
        BackupScheduler.getPreferences(this).edit().putString("folder_uri", tree.toString()).apply();
        refreshFolderLabel();
        // At most one continuation runs, and a backup takes precedence over the schedule.
        if (folderThenBackup) startBackup();
        else if (folderThenSchedule) startScheduleSetup();
    }

    // ----- Scope ------------------------------------------------------------

    /** SMS, calls and restricted messages as three checkboxes; saved by RestrictedOptionsConfirmListener 1. */
    public void showScopeDialog() {
        // One array shared by every checkbox listener and the save listener. Ticks change only the
        // array; nothing is saved until Save is pressed.
        boolean[] choices = {BackupSettings.hasSmsScope(this), BackupSettings.hasCallLogScope(this),
                BackupSettings.includesRestrictedMessages(this)};
        int[] titles = {R.string.main_scope_messages, R.string.main_scope_calls, R.string.main_scope_restricted};
        int[] hints = {R.string.main_scope_messages_hint, R.string.main_scope_calls_hint,
                R.string.main_scope_restricted_hint};
        LinearLayout box = dialogBox();
        TextView note = createText(getString(R.string.main_scope_restricted_note), 12, color(R.color.warning_ink));
        // The warning note starts visible only when restricted messages are already included.
        note.setVisibility(choices[2] ? View.VISIBLE : View.GONE);
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));
            CheckBox box1 = new CheckBox(this);
            box1.setText(getString(titles[i]));
            box1.setTextColor(color(R.color.text_primary));
            box1.setChecked(choices[i]);
            // Only the third box, restricted messages, also shows or hides the note as it changes.
            box1.setOnCheckedChangeListener(i == 2
                    ? new CheckVisibilityListener(choices, 2, note)
                    : new BooleanArrayCheckListener(choices, i));
            row.addView(box1);
            TextView hint = createText(getString(hints[i]), 12, color(R.color.muted));
            hint.setPadding(dp(32), 0, 0, 0);
            row.addView(hint);
            // A tap anywhere on the row, hint included, toggles its checkbox.
            row.setOnClickListener(new ToggleClickListener(box1, 0));
            box.addView(row);
        }
        box.addView(note);
        new AlertDialog.Builder(this).setTitle(getString(R.string.scope_dialog_title)).setView(box)
                .setNegativeButton(getString(R.string.action_cancel), null)
                .setPositiveButton(getString(R.string.action_save), new RestrictedOptionsConfirmListener(this, choices, 1))
                .show();
    }

    // ----- Encryption -------------------------------------------------------

    /**
     * The password prompt: two fields, saved by DialogConfirmClickListener (8 characters at least,
     * both equal), which then enables encryption and runs after. Cancelling runs a SwitchOffTask
     * that turns the switch off again when the prompt came from it.
     */
    public void askPassword(Runnable after, boolean fromSwitch) {
        EditText first = passwordField(R.string.main_password_hint);
        EditText second = passwordField(R.string.main_password_confirm_hint);
        LinearLayout box = dialogBox();
        box.addView(createText(getString(R.string.main_password_message), 13, color(R.color.muted)));
        box.addView(first);
        box.addView(second);
        // One SwitchOffTask is shared by the Cancel button and the cancel listener, so both ways
        // of leaving the prompt do the same thing.
        SwitchOffTask switchOff = new SwitchOffTask(this, fromSwitch);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.main_password_title))
                .setView(box)
                .setNegativeButton(getString(R.string.action_cancel), new ConfirmDialogListener(switchOff, 2))
                .setPositiveButton(getString(R.string.action_save), null)
                .setOnCancelListener(new EncryptionCancelListener(switchOff, 0))
                .setOnDismissListener(new ClearTextOnDismiss(first))
                .create();
        // The arguments must follow the order that type 0 casts in onShow: first field, confirm
        // field, Runnable, SwitchOffTask.
        dialog.setOnShowListener(new SaveButtonShowListener(this, dialog, first, second, after, switchOff, 0));
        dialog.show();
    }

    /** Encryption is on: runs after at once when a password is stored, else asks for one first. */
    public void requestPassword(Runnable after) {
        if (BackupSettings.hasEncryptionPassword(this)) after.run();
        else askPassword(after, false);
    }

    /** Turns encryption on (switch included), asking for a password when none is stored. */
    public void ensureEncryption(Runnable after) {
        // The switch is turned on with the guard flag raised, so this change made by code can be
        // told apart from a tap.
        ignoreSwitchChange = true;
        encryptionSwitch.setChecked(true);
        ignoreSwitchChange = false;
        if (BackupSettings.hasEncryptionPassword(this)) {
            // With a password already stored, encryption is switched on directly and the caller
            // goes on without a prompt.
            BackupSettings.setEncryptionEnabled(this, true);
            after.run();
        } else {
            // Passes true for fromSwitch because the switch was just turned on here.
            askPassword(after, true);
        }
    }

    private EditText passwordField(int hintRes) {
        EditText field = new EditText(this);
        field.setHint(getString(hintRes));
        // The password variation masks the typed characters.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setSingleLine(true);
        return field;
    }

    // ----- Schedule -----------------------------------------------------------

    /** The last step of MainMenuClickListener 4: every check passed, so set the schedule up. */
    public void enableSchedule() {
        startScheduleSetup();
    }

    /** Folder and read permissions first, then the frequency list (DialogClickListener's default option). */
    public void startScheduleSetup() {
        if (BackupScheduler.getFolderUri(this) == null) {
            pickFolder(false, true);
            return;
        }
        String[] missing = missingReadPermissions();
        if (missing.length > 0) {
            askReadPermissions(missing, FLOW_SCHEDULE);
            return;
        }
        // The run reports through notifications; the request does not hold the setup up.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
        SharedPreferences schedule = BackupScheduler.getPreferences(this);
        // The preselected item is 0 (off) when the schedule is disabled, otherwise the mode capped
        // at 3. Enabled with mode 2 selects weekly; a stored mode of 5 would select monthly.
        int current = schedule.getBoolean("enabled", false) ? Math.min(3, schedule.getInt("mode", 0)) : 0;
        String[] items = {getString(R.string.schedule_off), getString(R.string.main_schedule_daily),
                getString(R.string.main_schedule_weekly), getString(R.string.main_schedule_monthly)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.main_entry_schedule))
                .setSingleChoiceItems(items, current, new DialogClickListener(this, 13))
                .setNegativeButton(getString(R.string.action_cancel), null)
                .show();
    }

    /** The time of day for mode 1 daily, 2 weekly (weekday) or 3 monthly (monthday). */
    public void showTimePicker(int mode, int weekday, int monthday) {
        SharedPreferences schedule = BackupScheduler.getPreferences(this);
        // Opens at the saved time, or 07:30 when none is saved, in 12- or 24-hour form according
        // to the system setting.
        new TimePickerDialog(this, new ScheduleTimeListener(this, mode, weekday, monthday),
                schedule.getInt("hour", 7), schedule.getInt("minute", 30),
                android.text.format.DateFormat.is24HourFormat(this)).show();
    }

    // ----- Retention ------------------------------------------------------------

    /** Chooses between the keep-count picker and the periodic picker (SettingsDialogListener 2 and 3). */
    public void showRetentionDialog() {
        // A one-element array, so the two listeners built before the dialog exists can reach it
        // once it is filled in below.
        AlertDialog[] dialogs = new AlertDialog[1];
        boolean periodic = BackupScheduler.getRetentionSettings(this).mode == 2;
        String summary = retentionSummary(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(8), dp(4), dp(8), 0);
        // The summary appears only on the row of the mode in force; the other row shows an empty
        // value.
        box.addView(createSwitchRow(getString(R.string.main_retention_simple), getString(R.string.main_retention_simple_hint),
                valueText(periodic ? "" : summary), new SettingsDialogListener(this, dialogs, 2)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        second.setMargins(0, dp(8), 0, 0);
        box.addView(createSwitchRow(getString(R.string.main_retention_periodic), getString(R.string.retention_periodic_hint),
                valueText(periodic ? summary : ""), new SettingsDialogListener(this, dialogs, 3)), second);
        dialogs[0] = new AlertDialog.Builder(this).setTitle(getString(R.string.main_entry_retention)).setView(box)
                .setNegativeButton(getString(R.string.action_cancel), null).create();
        dialogs[0].show();
    }

    // ----- Battery --------------------------------------------------------------

    private boolean ignoresBatteryOptimizations() {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as exempt, which keeps the banner hidden.
        return power == null || power.isIgnoringBatteryOptimizations(getPackageName());
    }

    /** A schedule is on and battery optimisation may delay it. */
    public boolean needsBatteryExemption() {
        SharedPreferences schedule = BackupScheduler.getPreferences(this);
        // The banner needs an enabled schedule with a nonzero mode and no exemption. A disabled
        // schedule never shows it.
        return schedule.getBoolean("enabled", false) && schedule.getInt("mode", 0) != 0
                && !ignoresBatteryOptimizations();
    }

    public void refreshBatteryBanner() {
        batteryBanner.setVisibility(needsBatteryExemption() ? View.VISIBLE : View.GONE);
        batteryView.setText(getString(ignoresBatteryOptimizations()
                ? R.string.main_battery_unrestricted : R.string.main_battery_optimized));
    }

    /** Asks to run unrestricted, or opens the optimisation list when that is already so. */
    public void requestBatteryExemption() {
        // When already exempt, the optimisation list opens so the choice can be changed; otherwise
        // the direct request for this package is tried, then the list, and only then a notice.
        Intent request = ignoresBatteryOptimizations()
                ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()));
        try {
            startActivity(request);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e1) {
                showNotice(getString(R.string.main_entry_battery), getString(R.string.main_battery_unavailable));
            }
        }
    }

    // ----- Activity results -------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // null unless the result is OK and carries data, so every case below treats a cancel like
        // no answer.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            case REQUEST_RESTORE_FILE:
                // A picked archive starts a restore only when none is running on this screen or
                // anywhere else.
                if (uri != null && restoreSession == null && !RestoreSession.isActive()) startRestore(uri);
                break;
            case REQUEST_FOLDER:
                if (uri != null) onFolderChosen(uri);
                // Cleared after onFolderChosen has used them, and also when the pick was
                // cancelled.
                folderThenBackup = false;
                folderThenSchedule = false;
                break;
            case REQUEST_SMS_ROLE:
                // A restore waiting in state 8 starts its polling from zero; otherwise a pending
                // restricted-messages request starts its own checks.
                if (restoreSession != null && restoreSession.state == 8) {
                    rolePolls = 0;
                    pollRestoreState();
                } else if (restrictedRoleRequest) {
                    waitForRestrictedRole(0);
                }
                break;
            case REQUEST_DEFAULT_APPS:
                // Returning from the default apps screen, the role may have been handed back.
                checkSwitchBack();
                break;
            case REQUEST_EXACT_ALARM:
                // Reschedules whatever the result, since the exact-alarm setting may have changed
                // either way.
                BackupScheduler.scheduleNextBackup(this);
                refreshFolderLabel();
                break;
            default:
                break;
        }
    }

    // ----- Restore ----------------------------------------------------------------

    /** A new session for the picked archive; LoadTask checks its encryption on restoreExecutor. */
    private void startRestore(Uri uri) {
        // The session is stored and drawn in its initial state before LoadTask is queued. The task
        // gets the application context rather than this activity, which may be recreated while it
        // runs.
        RestoreSession session = new RestoreSession(uri);
        session.startTime = System.currentTimeMillis();
        session.onDone = new ActivityAction(this, 3);
        restoreSession = session;
        renderRestoreState();
        restoreExecutor.execute(new LoadTask(session, getApplicationContext(), restoreExecutor, 0));
    }

    /** Draws the restore session's state: a dialog per state, the progress updated in place. */
    public void renderRestoreState() {
        RestoreSession s = restoreSession;
        // Nothing is drawn for a session that is gone or aborted, or once the activity is
        // destroyed.
        if (s == null || s.aborted || isDestroyed()) return;
        // Progress ticks during a restore update the open dialog in place instead of building a
        // new one each time.
        if (restoreDialog != null && restoreDialogState == s.state && s.state == STATE_RESTORING) {
            showRestoreProgress(s);
            return;
        }
        // Any other change of state replaces the open dialog with a new one.
        if (restoreDialog != null) restoreDialog.dismiss();
        restoreDialogState = s.state;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.main_restore_title));
        AlertDialog dialog;
        switch (s.state) {
            case 2: {
                EditText password = passwordField(R.string.main_password_hint);
                LinearLayout box = dialogBox();
                box.addView(createText(getString(R.string.main_restore_password_message), 13, color(R.color.muted)));
                box.addView(password);
                // The Continue button has a null listener here; DialogShowListener type 1 attaches
                // the real handler once the dialog is shown.
                dialog = builder.setView(box)
                        .setNegativeButton(getString(R.string.action_cancel), new RestoreRoleDialogListener(this, s, 1))
                        .setPositiveButton(getString(R.string.action_continue), null)
                        .setOnCancelListener(new DialogCancelListener(this, s, 1))
                        .setOnDismissListener(new ClearTextOnDismiss(password))
                        .create();
                dialog.setOnShowListener(new DialogShowListener(this, dialog, password, 1));
                break;
            }
            case 4: {
                BackupManifest counts = s.result.recordCounts;
                // SMS, MMS and RCS are offered together as messages. For example, 120 SMS, 8 MMS
                // and 2 RCS are offered as 130.
                int messages = counts.smsCount + counts.mmsCount + counts.rcsCount;
                LinearLayout box = dialogBox();
                box.addView(createText(getString(R.string.main_restore_choose_message), 13, color(R.color.muted)));
                // A kind with no records gets a disabled, unchecked box, whatever the session's
                // flag says.
                box.addView(restoreChoice(getString(R.string.main_restore_messages, messages), messages > 0,
                        s.restoreMessages, new EncryptionToggleListener(s, 1)));
                box.addView(restoreChoice(getString(R.string.main_restore_calls, counts.callCount), counts.callCount > 0,
                        s.restoreCalls, new EncryptionToggleListener(s, 0)));
                dialog = builder.setView(box)
                        .setNegativeButton(getString(R.string.action_cancel), new RestoreRoleDialogListener(this, s, 1))
                        .setPositiveButton(getString(R.string.main_restore_start), null)
                        .setOnCancelListener(new DialogCancelListener(this, s, 1))
                        .create();
                dialog.setOnShowListener(new DialogShowListener(this, dialog, s, 0));
                break;
            }
            case 11: {
                String message;
                // errorCode holds a string resource id, and 0 means no error. The text is also
                // saved as last_restore_error in the scheduled_backup preferences.
                if (s.errorCode != 0) {
                    message = getString(s.errorCode);
                    getSharedPreferences("scheduled_backup", MODE_PRIVATE).edit()
                            .putString("last_restore_error", message).apply();
                } else if (s.counts != null) {
                    RestoreCounts c = s.counts;
                    message = getString(R.string.main_restore_result, c.smsRestored, c.mmsRestored,
                            c.rcsRestored, c.callsRestored, c.skipped, c.failed);
                } else {
                    message = getString(R.string.error_generic);
                }
                setStatus(getString(s.errorCode != 0 ? R.string.main_restore_failed : R.string.main_restore_done,
                        formatDateTime(System.currentTimeMillis())), message);
                dialog = builder.setMessage(message)
                        .setPositiveButton(getString(R.string.action_continue), new RestoreRoleDialogListener(this, s, 1))
                        .setOnCancelListener(new DialogCancelListener(this, s, 2))
                        .create();
                break;
            }
            default: {
                // 1 reading, 3 loading, 8 waiting for the SMS role, and the restore itself.
                int text = s.state == 1 ? R.string.main_restore_reading
                        : s.state == 3 ? R.string.main_restore_loading
                        : s.state == 8 ? R.string.main_restore_waiting_role
                        : R.string.main_restore_running;
                LinearLayout box = dialogBox();
                box.setPadding(dp(24), dp(8), dp(24), dp(16));
                box.addView(createText(getString(text), 14, color(R.color.text_primary)));
                boolean restoring = s.state == STATE_RESTORING;
                // A horizontal, determinate bar only while restoring; the other states get the
                // indeterminate spinner.
                restoreProgressBar = new ProgressBar(this, null,
                        restoring ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
                box.addView(restoreProgressBar);
                restoreProgressText = createText("", 12, color(R.color.muted));
                box.addView(restoreProgressText);
                builder.setView(box);
                // While restoring, the dialog gets no Cancel button and ignores Back, since the
                // task cannot be stopped part way.
                if (restoring) {
                    // RestoreTask cannot be stopped part way.
                    builder.setCancelable(false);
                } else {
                    builder.setNegativeButton(getString(R.string.action_cancel), new RestoreRoleDialogListener(this, s, 1))
                            .setOnCancelListener(new DialogCancelListener(this, s, 0));
                }
                dialog = builder.create();
                // Fills the new bar before it is shown; later ticks update it in place through the
                // shortcut at the top.
                if (restoring) showRestoreProgress(s);
                break;
            }
        }
        restoreDialog = dialog;
        dialog.show();
    }

    private CheckBox restoreChoice(String label, boolean available, boolean checked,
                                   EncryptionToggleListener listener) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(color(R.color.text_primary));
        // A box is checked only when its kind has records and the session chose it.
        box.setChecked(available && checked);
        box.setEnabled(available);
        box.setOnCheckedChangeListener(listener);
        return box;
    }

    private void showRestoreProgress(RestoreSession s) {
        // A maximum of at least 1 keeps the bar valid while the total is still 0. The text stays
        // empty until a total is known, then reads like 40 of 200.
        restoreProgressBar.setMax(Math.max(1, s.total));
        restoreProgressBar.setProgress(s.progress);
        restoreProgressText.setText(s.total > 0 ? getString(R.string.main_restore_progress, s.progress, s.total) : "");
    }

    /**
     * The choices are made (ClickAction 1): the permissions they need, then the SMS role when
     * messages are chosen (RestoreRoleDialogListener), then the restore itself.
     */
    public void checkRestorePermissions(RestoreSession s) {
        // Stops for a stale call: a session that was replaced or aborted, or one whose archive is
        // not loaded yet.
        if (s != restoreSession || s.aborted || s.result == null) return;
        ArrayList<String> missing = new ArrayList<>();
        // Messages need READ_SMS; calls need both READ_CALL_LOG and WRITE_CALL_LOG.
        if (s.restoreMessages && checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_SMS);
        }
        if (s.restoreCalls) {
            for (String permission : new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The answer comes back as request code 16, and a grant re-enters this method to check
            // again.
            requestPermissions(missing.toArray(new String[0]), REQUEST_RESTORE_PERMISSIONS);
            return;
        }
        // Writing messages needs the default SMS app. The choice dialog is replaced by this role
        // prompt, and the restore waits for its answer.
        if (s.restoreMessages && !isDefaultSmsApp()) {
            if (restoreDialog != null) restoreDialog.dismiss();
            restoreDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.main_restore_role_title))
                    .setMessage(getString(R.string.main_restore_role_message))
                    .setNegativeButton(getString(R.string.action_cancel), new RestoreRoleDialogListener(this, s, 0))
                    .setPositiveButton(getString(R.string.action_continue), new RestoreRoleDialogListener(this, s, 2))
                    .setOnCancelListener(new DialogCancelListener(this, s, 0))
                    .show();
            return;
        }
        // The state is set and both counters zeroed before drawing, so the dialog opens with a
        // horizontal bar at 0 and cannot be cancelled.
        s.state = STATE_RESTORING;
        s.progress = 0;
        s.total = 0;
        renderRestoreState();
        // RestoreTask runs on restoreExecutor, after the LoadTask already queued there.
        restoreExecutor.execute(new RestoreTask(s, s.result, getApplicationContext(), s.restoreMessages, s.restoreCalls));
    }

    /** The role screen answered while the session waits in state 8; the role may show up late. */
    public void pollRestoreState() {
        RestoreSession s = restoreSession;
        // Acts only while the session still waits in state 8, so a late delayed check does
        // nothing.
        if (s == null || s.aborted || s.state != 8) return;
        if (isDefaultSmsApp()) {
            // Marked as taken here, so showSwitchBackIfNeeded offers the role back once the
            // session ends.
            smsRoleTaken = true;
            checkRestorePermissions(s);
            return;
        }
        // Below the limit the check is posted again after 300 ms; the session is refused on the
        // check that reaches ROLE_POLLS.
        if (++rolePolls < ROLE_POLLS) {
            handler.postDelayed(new ActivityAction(this, 4), 300);
            return;
        }
        // The role never arrived, so any pending restore-role record is cleared before the session
        // ends with the refused message.
        getSharedPreferences("restore_sms_role", MODE_PRIVATE).edit().clear().apply();
        s.finish(R.string.main_restore_role_refused);
    }

    /** Ends the session: gives up the active slot, releases the archive, closes the dialog. */
    public void clearRestore(RestoreSession s) {
        if (s == null) return;
        // Marked aborted first, so renderRestoreState and pollRestoreState stop acting on it from
        // here on.
        s.aborted = true;
        // finish frees the active slot; an aborted session keeps its state.
        s.finish(0);
        // A running restore closes its archive itself; closing here would wait for it.
        if (s.result != null && s.state != STATE_RESTORING) s.result.close();
        // Only the session shown on this screen clears the field and its dialog; another session
        // is left alone.
        if (restoreSession == s) {
            restoreSession = null;
            if (restoreDialog != null) restoreDialog.dismiss();
            restoreDialog = null;
        }
        // With the session gone, the role taken for it can be offered back.
        showSwitchBackIfNeeded();
    }

    // ----- SMS role -----------------------------------------------------------------

    public boolean isDefaultSmsApp() {
        try {
            RoleManager roles = getSystemService(RoleManager.class);
            // The RoleManager answer is used when the SMS role is available; a missing role or any
            // exception falls through to the provider check.
            if (roles != null && SmsRoleUtils.isSmsRoleAvailable(roles)) return SmsRoleUtils.isSmsRoleHeld(roles);
        } catch (Exception ignored) {
            // Fall back to the telephony provider's answer.
        }
        try {
            // Calling equals on the package name gives false, not an exception, when there is no
            // default SMS app.
            return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks RoleManager for the SMS role (answer with request code 13); false when it cannot ask. */
    public boolean requestDefaultSms() {
        try {
            RoleManager roles = getSystemService(RoleManager.class);
            if (roles == null || !SmsRoleUtils.isSmsRoleAvailable(roles)) return false;
            if (!isDefaultSmsApp()) previousSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
            startActivityForResult(SmsRoleUtils.createSmsRoleIntent(roles), REQUEST_SMS_ROLE);
            return true;
        } catch (Exception e) {
            // Any failure yields false, so the caller can take another path.
            return false;
        }
    }

    /** Restricted messages need the default SMS app; DefaultSmsListener asks for it. */
    public void showDefaultSmsDialog(boolean forBackup) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.main_default_sms_title))
                .setMessage(getString(R.string.main_default_sms_message))
                .setNegativeButton(getString(R.string.action_cancel), null)
                .setPositiveButton(getString(R.string.action_continue), new DefaultSmsListener(this, forBackup))
                .show();
    }

    public void showSmsUnavailable() {
        showNotice(getString(R.string.main_default_sms_title), getString(R.string.main_sms_unavailable));
    }

    /**
     * After a restricted-messages role request: once the role is held, records it in
     * restricted_sms_role and goes on with the backup that asked; polls a few times, then gives up.
     */
    public void waitForRestrictedRole(int attempt) {
        // Ignores a check that arrives after the request was settled or given up.
        if (!restrictedRoleRequest) return;
        if (isDefaultSmsApp()) {
            restrictedRoleRequest = false;
            smsRoleTaken = true;
            changedByUs = true;
            // The record keeps changed_by_us, and the earlier default package when one is known,
            // so a later screen can still offer the role back.
            if (previousPackage != null) previousSmsPackage = previousPackage;
            SharedPreferences.Editor record = getSharedPreferences("restricted_sms_role", MODE_PRIVATE).edit()
                    .putBoolean("changed_by_us", true);
            if (previousPackage != null) record.putString("previous_package", previousPackage);
            record.apply();
            // The pending flag is read and cleared before startBackup, so a later role change
            // cannot start a second backup.
            boolean backup = pendingBackupSmsRole;
            pendingBackupSmsRole = false;
            if (backup) startBackup();
        } else if (attempt < ROLE_POLLS) {
            // Below the limit another check is posted after 300 ms, carrying the attempt number.
            handler.postDelayed(new MainActivityRunnable(this, attempt), 300);
        } else {
            // Out of attempts: both request flags are cleared and the notice says SMS access is
            // unavailable.
            restrictedRoleRequest = false;
            pendingBackupSmsRole = false;
            showSmsUnavailable();
        }
    }

    /**
     * Offers to give the SMS role back when this app took it: a pending restore_sms_role record,
     * a role taken on this screen, or restricted messages no longer included.
     */
    public void showSwitchBackIfNeeded() {
        // Never offered while any restore runs, here or elsewhere, because the restore may still
        // need the role.
        if (restoreSession != null || RestoreSession.isActive()) return;
        SharedPreferences record = getSharedPreferences("restore_sms_role", MODE_PRIVATE);
        boolean pending = record.getBoolean("switch_back_pending", false);
        // The role was taken for restricted messages, and they are no longer included.
        boolean restrictedDone = changedByUs && !BackupSettings.includesRestrictedMessages(this);
        if (!pending && !smsRoleTaken && !restrictedDone) return;
        // The role is already gone, so the record and the flag are cleared and nothing is offered.
        if (!isDefaultSmsApp()) {
            record.edit().clear().apply();
            smsRoleTaken = false;
            return;
        }
        requestSmsRoleSwitchBack();
    }

    /** Rechecks the role after the default apps screen (17) or the end of an active restore. */
    public void checkSwitchBack() {
        // Read and cleared at once, so only the first check after the default apps screen shows
        // the toast.
        boolean returned = defaultAppsRequested;
        defaultAppsRequested = false;
        // Still the default SMS app: every record is kept for a later offer.
        if (isDefaultSmsApp()) return;
        getSharedPreferences("restore_sms_role", MODE_PRIVATE).edit().clear().apply();
        smsRoleTaken = false;
        // The restricted-role record is kept while restricted messages are still included, because
        // they need the role again.
        if (!BackupSettings.includesRestrictedMessages(this)) {
            changedByUs = false;
            previousPackage = null;
            getSharedPreferences("restricted_sms_role", MODE_PRIVATE).edit().clear().apply();
        }
        if (returned) Toast.makeText(this, getString(R.string.main_switch_back_done), Toast.LENGTH_SHORT).show();
    }

    /** Opens the default apps settings (DialogClickListener 1) to hand the role back. */
    public void requestSmsRoleSwitchBack() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.main_switch_back_title))
                .setMessage(getString(R.string.main_switch_back_message))
                .setNegativeButton(getString(R.string.main_switch_back_later), null)
                .setPositiveButton(getString(R.string.main_switch_back_action), new DialogClickListener(this, 1))
                .show();
    }

    /**
     * Shown when no default apps screen could be opened to hand the role back.
     */
    public void onDefaultAppsUnavailable() {
        showNotice(getString(R.string.main_switch_back_title), getString(R.string.main_default_apps_unavailable));
    }
}
