/*
 * Builds the About screen entirely in code. onCreate stacks a fixed top bar above a scrolling body
 * that holds a hero card, an about paragraph, tappable link rows, a report-issue link and a
 * footer. The small helpers turn dp into pixels, look up colors and build text views and card
 * rows, so every element shares the same sizing and direction rules. Taps go to openUrl, which
 * hands a URI to whatever app can view it, or to sendReport, which builds an email and can fall
 * back twice. attachBaseContext swaps in the saved locale and display settings before any string
 * or color is resolved.
 */
package com.solnorel.libresmsbackup;

import app.backup.BackupSettings;
import app.backup.InsetsPaddingListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity {

    // ----- Contact / links -----------------------------------------------
    private static final String SOURCE_URL     = "https://github.com/example-dev/Libre-SMS-Backup";
    private static final String ISSUES_URL     = SOURCE_URL + "/issues";
    private static final String WEBSITE_URL    = "https://libresmsbackup.example";
    private static final String DONATE_URL     = "https://libresmsbackup.example/#donate";
    private static final String LICENSE_URL    = "https://www.gnu.org/licenses/gpl-3.0.html";
    private static final String EMAIL          = "contact@libresmsbackup.example";

    // ----- Helpers -------------------------------------------------------

    public final int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up for the non-negative values used here. At
        // density 2.75, dp(16) gives 44.0 + 0.5 = 44.5, which truncates to 44, and dp(13) gives
        // 35.75 + 0.5 = 36.25, which becomes 36.
        return (int) (value * density + 0.5f);
    }

    public final int color(int resId) {
        // The lookup goes through this activity's resources, so the color follows the context
        // installed in attachBaseContext.
        return getResources().getColor(resId);
    }

    /** Make About follow persisted appearance + language needs. */
    @Override
    public final void attachBaseContext(Context base) {
        // The locale wrapper is applied first and the display-settings wrapper is applied on top
        // of it. Every later getString, getColor and configuration read in this activity resolves
        // against that combined context.
        Context localized = BackupSettings.wrapLocale(base);
        super.attachBaseContext(BackupSettings.applyDisplaySettings(localized));
    }

    public final LinearLayout.LayoutParams rowParams(int bottomDp) {
        // Each call returns a new params object, so no two views share one. The children fill the
        // width, take their content's height, and the only margin is the gap below them.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, 0, dp(bottomDp));
        return p;
    }

    /**
     * A card row that looks like a link: the label, then the value
     * underlined in the link color. A tap runs the given action.
     */
    public final LinearLayout linkRow(String label, String value, View.OnClickListener action) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(13), dp(16), dp(13));

        // Each row gets its own drawable, so the rounded panel backgrounds are separate objects.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color(R.color.panel));
        bg.setCornerRadius(dp(15));
        row.setBackground(bg);

        row.addView(createTextView(label, 12, color(R.color.muted)));

        TextView val = createTextView(value, 14, color(R.color.link));
        // URLs/emails read LTR even inside Persian text.
        val.setTextDirection(View.TEXT_DIRECTION_LTR);
        val.setPadding(0, dp(5), 0, 0);
        // A long value wraps to at most two lines and then ends in an ellipsis.
        val.setMaxLines(2);
        val.setEllipsize(TextUtils.TruncateAt.END);
        val.setPaintFlags(val.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The listener sits on the whole row and not just the value text, so a tap on the label or
        // the padding also runs the action.
        row.setOnClickListener(action);
        row.addView(val);
        return row;
    }

    public final void openUrl(String url) {
        try {
            // Any exception here, typically because no app handles ACTION_VIEW for the URI, shows
            // a short toast instead of crashing. The contact row also sends its mailto: URI
            // through here, so it opens a mail app with no subject or body, unlike sendReport.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.about_no_browser), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Send a bug report via email, optionally with anonymized
     * diagnostics.
     */
    public final void sendReport(boolean includeDiagnostics) {
        String body = getString(R.string.report_issue_body);
        // Diagnostics are appended inside the try. If collectDiagnostics throws, the += never
        // happens and the fallback below sends only the plain report text.
        try {
            if (includeDiagnostics) {
                body += "\n\n--- Anonymized diagnostics ---\n"
                        + BackupSettings.collectDiagnostics(this);
            }
            // ACTION_SEND with text/plain lets any sharing app take the report, and the chooser
            // asks for an app every time.
            Intent email = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL })
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_issue_subject))
                    .putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(email, getString(R.string.report_issue_share_title)));
        } catch (Exception e) {
            // Fallback: a mailto: ACTION_SENDTO addressed directly to EMAIL, with the same subject
            // and body. If this also fails, a long toast says no app can send the report.
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL))
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_issue_subject))
                        .putExtra(Intent.EXTRA_TEXT, body));
            } catch (Exception ignored) {
                Toast.makeText(this, getString(R.string.report_issue_no_app), Toast.LENGTH_LONG).show();
            }
        }
    }

    public final TextView createTextView(String text, float sizeSp, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        // The one-argument setTextSize reads its value as scaled pixels, so these sizes follow the
        // user's font scale.
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        // paragraphs follow the app language's direction, not auto-detect.
        tv.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        return tv;
    }

    // ------------------------------------------------------------------
    // Build UI (all in code)
    // ------------------------------------------------------------------

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(color(R.color.bg));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The layout direction is copied from the configuration, so start margins and child order
        // mirror in right-to-left locales.
        root.setLayoutDirection(getResources().getConfiguration().getLayoutDirection());
        root.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        root.setPadding(dp(20), dp(14), dp(20), dp(14));
        root.setBackgroundColor(color(R.color.bg));
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 0));
        setContentView(root);

        // rtl only chooses the back glyph, so that it points toward the edge that back means in
        // that layout direction.
        boolean rtl = getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;

        // ---- TOP BAR -----------------------------------------------------
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = createTextView(rtl ? "›" : "‹", 34, color(R.color.text_primary));
        back.setGravity(Gravity.CENTER);
        // Back simply finishes the activity.
        back.setOnClickListener(v -> finish());
        topBar.addView(back, new LinearLayout.LayoutParams(dp(42), dp(48)));

        TextView title = createTextView(getString(R.string.about_title), 21, color(R.color.text_primary));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A start margin rather than a left one keeps the gap between the glyph and the title in
        // RTL.
        titleLp.setMarginStart(dp(10));
        topBar.addView(title, titleLp);
        root.addView(topBar, rowParams(12));

        // ---- SCROLL BODY -------------------------------------------------
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the body to at least the viewport's height when the content is
        // short.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A height of 0 with weight 1 gives the scroll view all the height left under the top bar,
        // so only the body scrolls while the bar stays put.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Hero card
        GradientDrawable grad = new GradientDrawable();
        // The drawable gets a single solid color, so the hero card has a flat, rounded background.
        grad.setColor(color(R.color.hero_grad_end));
        grad.setCornerRadius(dp(22));

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(dp(20), dp(18), dp(20), dp(18));
        hero.setBackground(grad);

        TextView logo = createTextView("LSB", 18, color(R.color.accent_ink));
        logo.setGravity(Gravity.CENTER);
        logo.setTypeface(null, Typeface.BOLD);
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setColor(color(R.color.accent));
        logoBg.setCornerRadius(dp(16));
        logo.setBackground(logoBg);
        hero.addView(logo, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView appName = createTextView(getString(R.string.app_name), 24, color(R.color.text_primary));
        appName.setPadding(0, dp(14), 0, dp(2));
        hero.addView(appName);

        hero.addView(createTextView(getString(R.string.tagline_offline_encrypted), 13, color(R.color.subtitle)));
        body.addView(hero, rowParams(14));

        // plain section
        TextView section = createTextView(getString(R.string.about_section_heading) + "\n"
                + getString(R.string.about_section_body), 12, color(R.color.muted));
        // Each line gets 2 extra pixels plus a 1.05 multiplier on its height.
        section.setLineSpacing(2f, 1.05f);
        // The link rows below all go through openUrl. The creator and website rows open the same
        // website URL.
        body.addView(section, rowParams(8));

        // creator row
        body.addView(linkRow(getString(R.string.about_created_by_label), "Alex Example",
                v -> openUrl(WEBSITE_URL)), rowParams(6));

        // license
        body.addView(linkRow(getString(R.string.about_license_label), "GNU General Public License v3.0",
                v -> openUrl(LICENSE_URL)), rowParams(6));

        // source code
        body.addView(linkRow(getString(R.string.about_source_label), "github.com/example-dev/Libre-SMS-Backup",
                v -> openUrl(SOURCE_URL)), rowParams(6));

        // website
        body.addView(linkRow(getString(R.string.about_website_label), "libresmsbackup.example",
                v -> openUrl(WEBSITE_URL)), rowParams(6));

        // suggestions
        body.addView(linkRow(getString(R.string.about_suggestions_label),
                "github.com/example-dev/Libre-SMS-Backup/issues",
                v -> openUrl(ISSUES_URL)), rowParams(6));

        // contact (email)
        body.addView(linkRow(getString(R.string.about_contact_label), "contact@libresmsbackup.example",
                v -> openUrl("mailto:" + EMAIL)), rowParams(6));

        // donate
        body.addView(linkRow(getString(R.string.about_donate_label), "libresmsbackup.example/#donate",
                v -> openUrl(DONATE_URL)), rowParams(14));

        // Report-an-issue link.
        TextView report = createTextView(getString(R.string.about_report_issue_label), 12,
                color(R.color.link));
        report.setGravity(Gravity.CENTER);
        report.setTypeface(null, Typeface.BOLD);
        // The underline and link color match the values in linkRow, so this reads as a link.
        report.setPaintFlags(report.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        report.setPadding(0, dp(4), 0, dp(10));
        // The dialog offers three paths. Neutral opens the issues page, negative emails a report
        // without diagnostics and positive emails one with them. Each button also dismisses the
        // dialog.
        report.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.report_issue_diagnostics_prompt)
                .setNeutralButton(R.string.report_issue_more_ways_title,
                        (d, w) -> openUrl(ISSUES_URL))
                .setNegativeButton(R.string.report_issue_without_diagnostics,
                        (d, w) -> sendReport(false))
                .setPositiveButton(R.string.report_issue_with_diagnostics,
                        (d, w) -> sendReport(true))
                .show());
        body.addView(report, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // footer
        TextView footer = createTextView(getString(R.string.about_footer, "1.0.4"),
                11, color(R.color.text_tertiary));
        // The footer string's format placeholder is filled with a literal version string.
        footer.setGravity(Gravity.CENTER);
        body.addView(footer);
    }
}
