/*
 * Handles the About screen's buttons by action number. Most actions open a fixed external page
 * through openUrl, action 4 closes the screen, and action 3 asks for consent before sending an
 * issue report. The consent dialog hands the choice to ConfirmDialogListener, which calls
 * sendReport with or without diagnostics.
 */
package app.backup;

import android.app.AlertDialog;
import android.view.View;

import com.solnorel.libresmsbackup.AboutActivity;
import com.solnorel.libresmsbackup.R;

public final class AboutClickListener implements View.OnClickListener {
    public final int action;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final AboutActivity aboutActivity = activity;
        switch (action) {
            case 0:
                aboutActivity.openUrl("https://git.example/sms-backup/issues");
                break;

            case 1:
                aboutActivity.openUrl("mailto:support@sms-backup.example");
                break;

            case 2:
                aboutActivity.openUrl("https://sms-backup.example/#donate");
                break;

            // Three-way choice: Cancel does nothing, the neutral button sends the report without
            // diagnostics (action 0), and the positive button includes them (action 1).
            case 3:
                new AlertDialog.Builder(aboutActivity)

                        .setTitle(aboutActivity.getString(R.string.report_issue_title))

                        .setMessage(aboutActivity.getString(R.string.report_issue_consent_message))

                        .setNegativeButton(aboutActivity.getString(R.string.action_cancel),
                                null)

                        .setNeutralButton(
                                aboutActivity.getString(R.string.report_issue_without_diagnostics),
                                new ConfirmDialogListener(aboutActivity, 0))

                        .setPositiveButton(
                                aboutActivity.getString(R.string.report_issue_with_diagnostics),
                                new ConfirmDialogListener(aboutActivity, 1))

                        .show();
                break;

            case 4:
                aboutActivity.finish();
                break;

            case 5:
                aboutActivity.openUrl("https://developer.example");
                break;

            case 6:
                aboutActivity.openUrl("https://git.example/sms-backup/blob/main/LICENSE");
                break;

            case 7:
                aboutActivity.openUrl("https://git.example/sms-backup");
                break;

            // Any action number above 7 opens the project's main page.
            default:
                aboutActivity.openUrl("https://sms-backup.example/");
        }
    }
}
