/*
 * Renders a ring progress indicator into a bitmap, with the arc sweep taken from the drawable's
 * level on the 0–10000 scale. The bitmap and its canvas are created on the first call at the size
 * of those bounds, then erased and redrawn on each later call. The track and progress pie wedges
 * are drawn from the top at 270 degrees. When strokeWidth is positive, a circle drawn over the
 * centre with the clear paint leaves a band strokeWidth wide.
 */
package app.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/**
 * Draws a ring whose progress arc follows the drawable's level.
 */
public class ArcProgressDrawable extends RingProgressDrawable {

    public ArcProgressDrawable(int progressColor, int trackColor,
                               float strokeWidth) {
        super(progressColor, trackColor, strokeWidth);
    }

    public ArcProgressDrawable(int progressColor, float strokeWidth) {
        this(progressColor, Color.TRANSPARENT, strokeWidth);
    }

    @Override public Bitmap drawRing(RectF bounds) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(
                    (int) Math.ceil(bounds.width()),
                    (int) Math.ceil(bounds.height()),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        bitmap.eraseColor(Color.TRANSPARENT);

        // Example: level 2500 gives 0.25 and an angle of 90; degreeOffset is then (0.5 −
        // √0.75)·180 ≈ −65.9.
        float level = (float) getLevel() / 10000;
        float angle = level * 360;

        // Start of the progress arc, following a circular curve of the level
        float degreeOffset;
        if (level < 0.5) {
            degreeOffset = (0.5f - (float)
                    Math.sqrt(1 - Math.pow(level * 2.0, 2))) * 180;
        } else {
            degreeOffset = (0.5f + (float)
                    Math.sqrt(1 - Math.pow(level * 2.0 - 2, 2))) * 180;
        }

        // Remaining track first, then the progress arc
        canvas.drawArc(bounds, 270 + angle, 360 - angle + degreeOffset, true, getTrackPaint());
        // The two sweeps always add up to 360. The track runs from 270+angle round to
        // 270+degreeOffset, where the progress wedge begins and runs back to 270+angle.
        canvas.drawArc(bounds, 270 + degreeOffset, angle - degreeOffset, true, getProgressPaint());

        if (strokeWidth > 0) {
            canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                    bounds.height() / 2 - strokeWidth, getClearPaint());
        }
        return bitmap;
    }
}
