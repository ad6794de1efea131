package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.archive.BackupResult;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

import java.util.Arrays;

public final class DialogConfirmClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final Object action;
    public final Object extra;
    public final AlertDialog dialog;

    public DialogConfirmClickListener(MainActivity activity, EditText newPassword, EditText confirmPassword, AlertDialog dialog, Runnable onUnlocked, SwitchOffTask onFailure) {
        mode = 0;
        this.activity = activity;
        this.first = newPassword;
        this.second = confirmPassword;
        this.dialog = dialog;
        this.action = onUnlocked;
        this.extra = onFailure;
    }

    public DialogConfirmClickListener(MainActivity activity, int[] dailyCounter, int[] weeklyCounter, int[] monthlyCounter, BackupResult settings, AlertDialog dialog) {
        mode = 1;
        this.activity = activity;
        this.first = dailyCounter;
        this.second = weeklyCounter;
        this.action = monthlyCounter;
        this.extra = settings;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                EditText newPassword = (EditText) first;
                EditText confirmPassword = (EditText) second;
                Runnable onUnlocked = (Runnable) action;
                SwitchOffTask onFailure = (SwitchOffTask) extra;
                String password = newPassword.getText().toString();
                if (password.length() < 8) {
                    newPassword.setError(activity.getString(R.string.password_error_length));
                    return;
                }
                if (!password.equals(confirmPassword.getText().toString())) {
                    confirmPassword.setError(activity.getString(R.string.password_error_mismatch));
                    return;
                }
                char[] passwordChars = password.toCharArray();
                try {
                    BackupSettings.savePassword(activity, passwordChars);
                    BackupSettings.setEncryptionEnabled(activity, true);
                    dialog.dismiss();
                    onUnlocked.run();
                } catch (Exception e) {
                    onFailure.run();
                    Toast.makeText(activity, activity.getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                } finally {
                    Arrays.fill(passwordChars, '\u0000');
                    newPassword.setText("");
                    confirmPassword.setText("");
                }
                return;
            }

            default: {
                int[] dailyCounter = (int[]) first;
                int[] weeklyCounter = (int[]) second;
                int[] monthlyCounter = (int[]) action;
                BackupResult settings = (BackupResult) extra;
                int daily = dailyCounter[0];
                int weekly = weeklyCounter[0];
                int monthly = monthlyCounter[0];
                if (daily + weekly + monthly == 0) {
                    Toast.makeText(activity, activity.getString(R.string.retention_need_one), Toast.LENGTH_LONG).show();
                } else {
                    int[] counts = {Math.max(1, settings.keepCount), Math.max(0, daily), Math.max(0, weekly), Math.max(0, monthly)};
                    activity.getSharedPreferences("scheduled_backup", Context.MODE_PRIVATE).edit()
                            .putString("retention_mode", "periodic")
                            .putInt("retention_keep", counts[0])
                            .putInt("retention_daily", counts[1])
                            .putInt("retention_weekly", counts[2])
                            .putInt("retention_monthly", counts[3])
                            .apply();
                    if (activity.retentionView != null) {
                        activity.retentionView.setText(MainActivity.retentionSummary(activity));
                    }
                    dialog.dismiss();
                }
                return;
            }
        }
    }
}
