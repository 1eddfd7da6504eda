package com.renvato.app.widget.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Draws three chevrons side by side, each pulsing on its own phase of a cycle lasting mDelay +
 * mDuration ms. The rightmost lights first, then the middle one, then the left, which gives a wave
 * before rotation.
 */
public class ArrowDrawable extends Drawable {

    private static final int DEFAULT_DURATION = 2000;
    private static final int DEFAULT_STROKE_WIDTH = 3;
    private static final int DEFAULT_REPEATS = 5;
    private static final int MAX_ALPHA = 255;
    private static final Interpolator INTERPOLATOR = new AccelerateInterpolator();

    private int mSize;
    private boolean isAnimating = false;

    private int mDuration;
    private int mDelay;
    private int mRepeats;
    private int mMinAlpha;
    private int mMaxAlpha;
    private float mStrokeWidth;
    private float mRotation;
    private long mStartTime;

    private Paint mPaint;

    private Paint mTestPaint;

    public ArrowDrawable(int size, int delay, int duration, int repeats, float minAlpha, float maxAlpha,
            float rotation, int strokeWidth, int color) {
        mSize = size;
        mDelay = delay;
        mDuration = duration;
        mRepeats = repeats;
        // A maxAlpha of 0 means full opacity. minAlpha is a fraction of the maximum: 0.8 and 0.25
        // give 204 and 51.
        mMaxAlpha = Math.round(maxAlpha != 0 ? MAX_ALPHA * maxAlpha : MAX_ALPHA);
        mMinAlpha = Math.round(mMaxAlpha * minAlpha);
        mRotation = rotation;
        mStrokeWidth = strokeWidth;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint.setColor(color);
        mPaint.setStrokeWidth(mStrokeWidth);

        mPaint.setAlpha(mMinAlpha);

        mTestPaint = new Paint();
        mTestPaint.setColor(0xFFFFA200);
    }

    public ArrowDrawable(int size, int delay, int duration, int repeats, float minAlpha, float rotation,
            int strokeWidth, int color) {
        // Passes 0 as maxAlpha, which means full opacity.
        this(size, delay, duration, repeats, minAlpha, 0, rotation, strokeWidth, color);
    }

    public void startAnimation() {
        if(!isAnimating) {
            // Calls made while already animating are ignored, so the cycle phase is not reset.
            mStartTime = SystemClock.elapsedRealtime();
            isAnimating = true;
            invalidateSelf();
        }
    }

    public void stopAnimation() {

        // Does not invalidate. The next draw paints every part at minimum alpha and schedules
        // nothing more.
        isAnimating = false;
    }

    /**
     * Get Alpha value for the animation phase of a part of the arrow.
     * 
     * @param start start of the phase within the cycle
     * @param end end of the phase within the cycle
     * @param progress current position within the cycle
     * @return the alpha for the current position
     */
    private int getAlpha(float start, float end, float progress) {
        // Alpha follows half a sine wave across the phase. Example: phase 1000..2000 at 1500 gives
        // sin(π/2) = 1, which is mMaxAlpha. All phases start at mDelay, so every part sits at
        // minimum for the first mDelay ms of each cycle.
        if(progress < start || progress > end) {
            return mMinAlpha;
        } else {
            return mMinAlpha
                    + Math.round(FloatMath.sin(((progress - start) / (end - start)) * (float)Math.PI)
                            * (mMaxAlpha - mMinAlpha));
        }
    }

    public void rotate(float rotation) {
        mRotation = rotation;
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds of the arrow
        final Rect bounds = getBounds();

        canvas.save();
        // Rotates about the bounds' centre; undone by restore below.
        canvas.rotate(mRotation, bounds.exactCenterX(), bounds.exactCenterY());

        // Set the start time if it has not been set yet
        if(mStartTime == 0) {
            // If the animation was never started, timing is anchored at the first draw.
            mStartTime = SystemClock.elapsedRealtime();
        }

        // Chevrons are inset by the stroke width so the round caps stay inside the bounds. Height
        // also uses this width-based size, so non-square bounds still draw a square arrow.
        float relativeSize = bounds.width() - mStrokeWidth * 2;
        float top = bounds.top + mStrokeWidth;
        long delta = SystemClock.elapsedRealtime() - mStartTime;
        float relativeLeft = bounds.left + mStrokeWidth;
        // mRepeats of -1 repeats forever. Otherwise the animation stops after mRepeats full
        // cycles: 5 × (2000 + 0) stops after 10 s.
        boolean shouldStopAnimation = !isAnimating
                || (mRepeats * (mDuration + mDelay) < delta && mRepeats != -1);

        mPaint.setAlpha(mMinAlpha);
        if(isAnimating) {
            // First part of arrow fades during the last two thirds of the animation
            mPaint.setAlpha(shouldStopAnimation ? mMinAlpha : getAlpha(mDelay + mDuration / 3,
                    mDelay + mDuration, delta % (mDuration + mDelay)));
        }
        canvas.drawLines(new float[] {
                relativeLeft + relativeSize / 3, top, relativeLeft, top + relativeSize / 2, relativeLeft,
                top + relativeSize / 2, relativeLeft + relativeSize / 3, top + relativeSize
        }, mPaint);

        if(isAnimating) {
            // Second part of arrow fades during the middle two thirds of the animation
            mPaint.setAlpha(shouldStopAnimation ? mMinAlpha : getAlpha(mDelay + mDuration / 6,
                    mDelay + mDuration * 5 / 6, delta % (mDuration + mDelay)));
        }
        relativeLeft += relativeSize / 3;
        canvas.drawLines(new float[] {
                relativeLeft + relativeSize / 3, top, relativeLeft, top + relativeSize / 2, relativeLeft,
                top + relativeSize / 2, relativeLeft + relativeSize / 3, top + relativeSize
        }, mPaint);

        // Third part of arrow fades during the first two thirds of the animation
        relativeLeft += relativeSize / 3;
        if(isAnimating) {
            mPaint.setAlpha(shouldStopAnimation ? mMinAlpha : getAlpha(mDelay,
                    mDelay + mDuration * 2 / 3, delta % (mDuration + mDelay)));
        }
        canvas.drawLines(new float[] {
                relativeLeft + relativeSize / 3, top, relativeLeft, top + relativeSize / 2, relativeLeft,
                top + relativeSize / 2, relativeLeft + relativeSize / 3, top + relativeSize
        }, mPaint);

        canvas.restore();

        // Requests the next frame only while the animation should keep running. Once it has run
        // its repeats it counts as stopped, so startAnimation can start it again.
        if(!shouldStopAnimation) {
            invalidateSelf();
        } else {
            isAnimating = false;
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // NOTE do nothing, we'll manage the alpha members directly
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

}
