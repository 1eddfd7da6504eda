/*
 * Draws a pulsing "live" marker: a filled dot plus a ring that grows from the centre and fades
 * out, again each cycle of mDuration milliseconds. The drawable drives itself, because each draw
 * schedules the next invalidation, so it keeps animating for as long as its host keeps drawing it.
 * Its phase comes from elapsedRealtime, so drawables with the same duration pulse in step.
 */
package com.renvato.app.widget.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class LiveIndicatorDrawable extends Drawable {

    private static final int FRAMES_PER_SECOND = 36;

    private static final float CIRCLE_RELATIVE_RADIUS = 0.2f;

    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    private Paint mStrokePaint;
    private Paint mBasePaint;
    private float mSize;

    private int mDuration;

    private Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    public LiveIndicatorDrawable(int duration, int color, float strokeWidth, float size) {
        mDuration = duration;

        mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBasePaint.setColor(color);

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setColor(color);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(strokeWidth);

        mSize = size;

        // The bounds start at the intrinsic square so it draws correctly even if the host never
        // sets bounds.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        // The phase comes from the clock, not from a stored start time. For duration 1000 and an
        // elapsed time of 12250, it gives 250 / 1000 = 0.25. A duration of zero makes the long
        // modulo throw ArithmeticException.
        float cyclePosition = (SystemClock.elapsedRealtime() % mDuration / (float)mDuration);

        float progress = INTERPOLATOR.getInterpolation(cyclePosition);

        // The dot's radius is 0.2 of the size, while the ring's radius below grows from 0 to half
        // the size. The centre uses integer division of the size.
        canvas.drawCircle(getIntrinsicWidth() / 2, getIntrinsicHeight() / 2, getIntrinsicWidth()
                * CIRCLE_RELATIVE_RADIUS, mBasePaint);

        // Stays fully opaque until progress reaches 0.375, where 1.6 × 0.625 = 1, then fades to 0. This
        // overwrites any setAlpha value on the stroke every frame.
        mStrokePaint.setAlpha(Math.round(Math.min(1f, (1.6f) * (1f - progress)) * 255f));
        canvas.drawCircle(getIntrinsicWidth() / 2, getIntrinsicHeight() / 2, getIntrinsicWidth() * progress
                / 2, mStrokePaint);

        // schedule next frame (scheduleSelf expects an absolute uptime)
        scheduleSelf(mInvalidateRunnable, SystemClock.uptimeMillis() + 1000 / FRAMES_PER_SECOND);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(mSize);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(mSize);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // The base alpha lasts, but the stroke alpha set here is overwritten on the next draw.
        mBasePaint.setAlpha(alpha);
        mStrokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBasePaint.setColorFilter(cf);
        mStrokePaint.setColorFilter(cf);
    }

}
