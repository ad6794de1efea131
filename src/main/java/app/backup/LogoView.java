/*
 * Draws the app mark: a rounded rectangle filled with the accent colour and set slightly in from
 * the edges, with the bold text "LSB" centred on it in the ink colour. Every size comes from the
 * current width, height and display density, so the view must be laid out before it draws anything
 * useful.
 */
package app.backup;

import android.graphics.Typeface;
import android.view.View;

import com.solnorel.libresmsbackup.MainActivity;
import com.solnorel.libresmsbackup.R;

public final class LogoView extends View {
    public final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    public final float density = getResources().getDisplayMetrics().density;

    public LogoView(MainActivity activity) {
        super(activity);
        setContentDescription(getContext().getString(R.string.app_mark_description));
    }

    @Override
    public final void onDraw(android.graphics.Canvas canvas) {
        // Leaves a 2 dp margin on every side, and the corners use a 16 dp radius, so the shape
        // scales with screen density.
        float inset = density * 2f;
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.accent));
        android.graphics.RectF rect = new android.graphics.RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(rect, density * 16f, density * 16f, paint);

        paint.setColor(getResources().getColor(R.color.accent_ink));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Text height follows the view: a 100 px tall view gets 30 px text.
        paint.setTextSize(getHeight() * .30f);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        android.graphics.Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centres the glyphs vertically. Ascent is negative, so subtracting half of ascent plus
        // descent moves the baseline below the midline. With ascent -28 and descent 7 on a 100 px
        // view, the baseline is 50+10.5=60.5.
        float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText("LSB", getWidth() / 2f, baseline, paint);
    }
}
