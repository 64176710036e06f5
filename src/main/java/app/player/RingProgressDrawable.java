/*
 * Draws progress as a ring into a cached off-screen bitmap. It paints two pie sectors, progress
 * then the remaining track, starting at twelve o'clock and going clockwise, then clears the middle
 * to leave a ring strokeWidth thick. The drawable level, 0..10000, sets the progress angle, and
 * each level change invalidates the drawable. Alpha and colour filter take effect by dropping the
 * two paints so they are rebuilt lazily.
 */
package app.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A progress bar drawable that shows the level value as a ring.
 */
public class RingProgressDrawable extends Drawable {
    public final int progressColor;
    public final int trackColor;
    public Paint progressPaint;
    public Paint trackPaint;
    public Paint clearPaint;
    public final float strokeWidth;

    /**
     * Allocated on the first draw at the size of the bounds at that time and reused for every
     * later draw.
     */
    public Bitmap bitmap;
    public Canvas canvas;

    public ColorFilter colorFilter = null;
    public int alpha = 0xff;

    public RingProgressDrawable(int progressColor, int trackColor, float strokeWidth) {
        this.progressColor = progressColor;
        this.trackColor = trackColor;
        this.strokeWidth = strokeWidth;
    }

    /**
     * DST_IN keeps the destination only where the source has alpha; with alpha 0, every pixel
     * under the circle is cleared.
     */
    public Paint getClearPaint() {
        if (clearPaint == null) {
            clearPaint = new Paint();
            clearPaint.setAntiAlias(true);
            clearPaint.setAlpha(0);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        return clearPaint;
    }

    public Bitmap drawRing(RectF bounds) {
        if (bitmap == null) {
            int width = (int) Math.ceil(bounds.width());
            int height = (int) Math.ceil(bounds.height());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        bitmap.eraseColor(Color.TRANSPARENT);

        // Level 2500 gives 90 degrees of progress and 270 of track.
        float progressAngle = (getLevel() / (float) 10000) * 360f;
        float trackAngle = 360f - progressAngle;

        // Angles run clockwise from three o'clock, so 270 is twelve o'clock; the track starts
        // where the progress ends.
        canvas.drawArc(bounds, 270f + progressAngle, trackAngle, true, getTrackPaint());
        canvas.drawArc(bounds, 270f, progressAngle, true, getProgressPaint());

        if (strokeWidth > 0) {
            // The hole's radius is half the height minus the stroke: a 48 px box with a 4 px
            // stroke gives radius 20 and a ring 4 px wide.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), (bounds.height() / 2f) - strokeWidth, getClearPaint());
        }

        return bitmap;
    }

    public Paint getProgressPaint() {
        if (progressPaint == null) {
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setColor(progressColor);
            progressPaint.setColorFilter(colorFilter);
            // Scales the colour's own alpha by the drawable alpha: 255 with alpha 128 gives 128.
            progressPaint.setAlpha(progressPaint.getAlpha() * alpha / 0xff);
            progressPaint.setStyle(Paint.Style.FILL);
        }
        return progressPaint;
    }

    public Paint getTrackPaint() {
        if (trackPaint == null) {
            trackPaint = new Paint();
            trackPaint.setAntiAlias(true);
            trackPaint.setColor(trackColor);
            trackPaint.setColorFilter(colorFilter);
            trackPaint.setAlpha(trackPaint.getAlpha() * alpha / 0xff);
            trackPaint.setStyle(Paint.Style.FILL);
        }
        return trackPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return; // Nothing to draw
        }

        // The ring is drawn at the bitmap's origin, and the bitmap is then placed at the bounds'
        // top-left corner.
        RectF ringBounds = new RectF(0, 0, bounds.width(), bounds.height());
        Bitmap bitmap = drawRing(ringBounds);

        canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // Dropping the paints makes the next draw rebuild them with the new alpha.
        progressPaint = null;
        trackPaint = null;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        progressPaint = null;
        trackPaint = null;
    }
}
