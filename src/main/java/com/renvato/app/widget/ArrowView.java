/*
 * Draws three left-pointing chevrons side by side, rotated about the view centre, and pulses their
 * alpha in overlapping sine waves so that a bright band moves from the rightmost chevron to the
 * leftmost. XML attributes set colour, stroke width, rotation, minimum alpha and timing, and
 * startAnimation resets the clock and turns the pulse on. Each onDraw works out the elapsed time,
 * sets the paint alpha for each arrow and invalidates itself until the configured number of cycles
 * has passed. After that, every arrow rests at the minimum alpha.
 */
package com.renvato.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.renvato.R;

public class ArrowView extends View {

    private static final Interpolator INTERPOLATOR = new AccelerateInterpolator();

    private static final int DEFAULT_DURATION = 2000;

    private static final int DEFAULT_REPEATS = 5;

    private static final int MAX_ALPHA = 255;

    private static final int DEFAULT_STROKE_WIDTH = 3;

    private boolean isAnimating = false;

    private long mStartTime;

    private int mRepeats;

    private int mDuration;

    private int mDelay;

    private Paint mPaint;

    private Path mPath;

    private float mRotation;

    private int mMinAlpha;

    private float mStrokeWidth;

    @SuppressLint("NewApi")
    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPath = new Path();

        // Without attributes, delay, duration, repeats, minimum alpha, rotation and stroke width
        // keep their zero defaults and the paint stays white.
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ArrowView, 0, 0);

            mDelay = attributes.getInt(R.styleable.ArrowView_delay, 0);
            mDuration = attributes.getInt(R.styleable.ArrowView_duration, DEFAULT_DURATION);
            mRepeats = attributes.getInt(R.styleable.ArrowView_repeats, DEFAULT_REPEATS);
            // minAlpha is a fraction of full opacity, so 0.3 becomes round(76.5) = 77.
            mMinAlpha = Math.round(MAX_ALPHA * attributes.getFloat(R.styleable.ArrowView_minAlpha, 0));
            mRotation = attributes.getFloat(R.styleable.ArrowView_rotation, 0);
            mStrokeWidth = attributes.getDimensionPixelSize(R.styleable.ArrowView_stroke_width, DEFAULT_STROKE_WIDTH);

            mPaint.setColor(attributes.getColor(R.styleable.ArrowView_arrow_color, Color.WHITE));
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setAlpha(mMinAlpha);

            attributes.recycle();
        }
    }

    public void startAnimation() {
        mStartTime = SystemClock.elapsedRealtime();
        isAnimating = true;
        invalidate();
    }

    /**
     * Outside [start, end] the minimum alpha is returned; inside, a half sine rises to full alpha
     * at the midpoint and falls back, so start 0, end 1333 and time 666.5 give 255.
     */
    private int getAlpha(float start, float end, float time) {

        if (time < start || time > end)
            return mMinAlpha;

        // sine pulse from the minimum alpha up to full alpha and back
        return mMinAlpha + Math.round(FloatMath.sin((time - start) / (end - start) * (float) Math.PI) * (MAX_ALPHA - mMinAlpha));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.rotate(mRotation, getWidth() / 2, getHeight() / 2);

        // If startAnimation was never called, the clock starts at the first draw.
        if (mStartTime == 0)
            mStartTime = SystemClock.elapsedRealtime();

        // total width of three arrows (we need to leave some space for the stroke)
        float width = getHeight() - mStrokeWidth * 2;

        // left side of the total width
        float left = mStrokeWidth;

        float top = mStrokeWidth;

        // Each cycle lasts mDuration + mDelay, and the pulse windows below are offsets within it;
        // with duration 2000 and no delay, the third arrow pulses at 0–1333 ms, the second at
        // 333–1666 and the first at 666–2000.
        long time = SystemClock.elapsedRealtime() - mStartTime;

        // The drawing area is a square of side height minus two strokes; each chevron takes a
        // third of its width, spans its full height and has its point at mid-height.
        float arrowWidth = width / 3f;
        float half = width / 2f;

        // Ends after repeats full cycles: with the defaults, 5 × (2000 + 0) = 10000 ms.
        boolean finished = !isAnimating || time > mRepeats * (mDuration + mDelay);

        // Reset here so that a view that is not animating draws all three arrows at the minimum
        // alpha.
        mPaint.setAlpha(mMinAlpha);

        // ------------
        // first arrow
        // ------------

        if (isAnimating)
            mPaint.setAlpha(finished ? mMinAlpha : getAlpha(mDelay + mDuration / 3, mDelay + mDuration, time % (mDuration + mDelay)));

        mPath.reset();
        mPath.moveTo(left + arrowWidth, top);
        mPath.lineTo(left, top + half);
        mPath.lineTo(left + arrowWidth, top + width);
        canvas.drawPath(mPath, mPaint);

        // ------------
        // second arrow
        // ------------

        if (isAnimating)
            mPaint.setAlpha(finished ? mMinAlpha : getAlpha(mDelay + mDuration / 6, mDelay + 5 * mDuration / 6, time % (mDuration + mDelay)));

        left += arrowWidth;

        mPath.reset();
        mPath.moveTo(left + arrowWidth, top);
        mPath.lineTo(left, top + half);
        mPath.lineTo(left + arrowWidth, top + width);
        canvas.drawPath(mPath, mPaint);

        // -----------
        // third arrow
        // -----------

        if (isAnimating)
            mPaint.setAlpha(finished ? mMinAlpha : getAlpha(mDelay, mDelay + 2 * mDuration / 3, time % (mDuration + mDelay)));

        left += arrowWidth;

        mPath.reset();
        mPath.moveTo(left + arrowWidth, top);
        mPath.lineTo(left, top + half);
        mPath.lineTo(left + arrowWidth, top + width);
        canvas.drawPath(mPath, mPaint);

        // Schedules the next frame until the animation ends; after that, no further redraw is
        // requested here.
        if (!finished)
            invalidate();
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
