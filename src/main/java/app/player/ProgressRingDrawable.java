/*
 * Renders a progress ring into a bitmap reused across draws. The drawable level, 0 to 10000, sets
 * the angle of a progress pie that starts at the top. The rest of the circle is drawn with the
 * track paint, and a centre circle in the clear paint leaves a ring strokeWidth thick.
 */
package app.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

public class ProgressRingDrawable extends RingProgressDrawable {

    public ProgressRingDrawable(int progressColor, float strokeWidth) {
        super(progressColor, Color.TRANSPARENT, strokeWidth);
    }

    @Override public Bitmap drawRing(RectF boundsF) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(
                    (int) Math.ceil(boundsF.width()),
                    (int) Math.ceil(boundsF.height()),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        bitmap.eraseColor(Color.TRANSPARENT);

        // Level 2500 gives 90 degrees, so the progress covers 270 to 360, from the top to the
        // right, and the track covers the remaining 270.
        float degrees = getLevel() / 10000f * 360f;

        // Track color
        canvas.drawArc(boundsF, degrees + 270f, 360f - degrees, true, getTrackPaint());

        // Progress
        canvas.drawArc(boundsF, 270f, degrees, true, getProgressPaint());

        // Interior circle
        if (strokeWidth > 0) {
            canvas.drawCircle(boundsF.centerX(), boundsF.centerY(),
                    boundsF.height() / 2f - strokeWidth, getClearPaint());
        }

        return bitmap;
    }
}
