/*
 * Draws an animated loading bar: a white pill slides in from the left, a translucent track grows
 * behind it, and the pill's right edge eases toward the value given to setProgress. At full
 * progress the pill speeds off to the right and fades out. All motion is computed inside draw()
 * from SystemClock timestamps kept in the -1-initialised start fields, and each frame calls
 * invalidate() until the exit phase ends. Nothing is drawn until start() is called, and reset()
 * clears timestamps and progress so the sequence can play again. The listener is told of each
 * progress update, of the start of the exit, and of completion.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class ProgressView extends View {

    private static final int ANIMATION_TIME_MILLIS = 400;

    private static final int DEFAULT_RADIUS = 5;

    private Paint mBgPaint;
    private Paint mFgPaint;
    /**
     * -1 means the phase has not begun; draw() stores elapsedRealtime the first time it reaches
     * that phase.
     */
    private long mAnimationInStart = -1;
    private long mAnimationBgStart = -1;
    private long mAnimationOutStart = -1;
    private RectF mBgRect;
    private RectF mFgRect;
    private OnLoadingUpdateListener mListener;
    private boolean mBackgroundDrawn = false;
    /**
     * Set by onSizeChanged to half the content height, and used both as the corner radius and as
     * the half-height of the drawn rectangles.
     */
    private int mRadius = 10;
    private float mProgressTarget;
    private float mCurrentProgress = 0;
    private boolean mAllDone = false;
    private Interpolator mAccelerateInterpolator;
    private Interpolator mDecelerateInterpolator;
    private boolean mStarted = false;

    public ProgressView(Context context) {
        super(context);
        init(null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int resultSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

        switch (specModeHeight) {
            case MeasureSpec.UNSPECIFIED:
                // Nothing is offered, so the bar takes DEFAULT_RADIUS in dp plus vertical padding.
                resultSpecHeight = dp2px(DEFAULT_RADIUS) + getPaddingBottom() + getPaddingTop();
                break;
            case MeasureSpec.AT_MOST:
                // Takes the default height, capped by the parent's limit.
                resultSpecHeight = Math.min(dp2px(DEFAULT_RADIUS) + getPaddingBottom() +  getPaddingTop(), resultSpecHeight);
                break;
            case MeasureSpec.EXACTLY:
                // nothing to do
                break;
        }
        // Height is always passed on as EXACTLY, so onSizeChanged sees the final value that
        // mRadius is derived from.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resultSpecHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: height 30 with 5 px top and bottom padding gives a radius of (30 - 10) / 2 =
        // 10.
        mRadius = (h -  getPaddingBottom() - getPaddingTop())/2;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void init(AttributeSet attrs) {
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Alpha 0x33 makes the track a translucent white, while the foreground is opaque white.
        mBgPaint.setColor(0x33FFFFFF);
        mFgPaint.setColor(0xFFFFFFFF);
        mBgRect = new RectF();
        mFgRect = new RectF();
        mDecelerateInterpolator = new DecelerateInterpolator();
        mAccelerateInterpolator = new AccelerateInterpolator();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mStarted) {
            if (mAnimationInStart == -1) {
                mAnimationInStart = SystemClock.elapsedRealtime();
            }
            // Fraction of the 400 ms entry phase, clamped to 1.
            float p = Math.min(1f, (SystemClock.elapsedRealtime() - mAnimationInStart) / (float) ANIMATION_TIME_MILLIS);
            float ip = mDecelerateInterpolator.getInterpolation(p);
            // During entry the pill's centre moves from 0 to a quarter of the width, for example
            // to 100 on a 400 px view.
            float left =  ((float) getWidth() / 4) * ip;
            float cy = getPaddingTop() + ((float) getHeight() - getPaddingBottom() - getPaddingTop()) / 2;
            // Until the track is drawn, the pill is 2 * mRadius wide and its height grows with p.
            float right = left + mRadius;
            if (mBackgroundDrawn) {
                // Each frame closes 5% of the remaining gap and snaps once the gap is 0.01 or
                // less; a lower target than the current value also snaps at once.
                float diff = mProgressTarget - mCurrentProgress;
                if (diff <= 0.01f) {
                    mCurrentProgress = mProgressTarget;
                } else {
                    mCurrentProgress += diff * .05f;
                }
                  // The full track is width/2 long. Example: width 400, left 100, radius 10,
                  // progress 0.5 gives right = 10 + 100 + 100 = 210.
                  right = mRadius + left + ((float) getWidth() / 2) * mCurrentProgress;
                mFgPaint.setAlpha(255);
                mFgRect.set(left - mRadius, cy - mRadius * p, right, cy + mRadius * p);
                if (mCurrentProgress >= 1) {
                    // Only the first frame at full progress stamps the exit start, so
                    // onPreLoadingCompleted fires once per run.
                    if (mAnimationOutStart == -1) {
                        mAnimationOutStart = SystemClock.elapsedRealtime();
                        if (mListener != null) {
                            mListener.onPreLoadingCompleted();
                        }
                    }
                    // The exit phase lasts twice as long as entry: 800 ms.
                    p = Math.min(1f, (SystemClock.elapsedRealtime() - mAnimationOutStart) / (2f * ANIMATION_TIME_MILLIS));
                    ip = mAccelerateInterpolator.getInterpolation(p);
                    // At ip = 1, left reaches width + mRadius, so the pill's left edge sits at the
                    // view's right edge, off screen.
                    left = ((float) getWidth() / 4) + (((getWidth() / 4) * 3) + mRadius) * ip;
                    // Keeps the pill at least 2 * mRadius wide as its left edge overtakes the old
                    // right edge.
                    right = Math.max(right, mRadius + left);
                    // ap stays 0 until ip reaches 2/3, then rises to 1. For example, ip 0.8 gives
                    // ap ≈ 0.4, alpha ≈ 153 and a height of 60%.
                    float ap = Math.max(0, (ip - (2 / 3f)) / (1 / 3f));
                    mFgPaint.setAlpha((int) (255 * Math.min(1 - ap, 1)));
                    mFgRect.set(left - mRadius, cy - mRadius * (1 - ap), right, cy + mRadius * (1 - ap));
                    if (p >= 1) {
                        mAllDone = true;
                    }
                }
            } else {
                // During entry the pill fades in twice as fast as it moves and is fully opaque by
                // ip = 0.5.
                mFgPaint.setAlpha((int) (255 * Math.min(2 * ip, 1)));
                mFgRect.set(left - mRadius, cy - mRadius * p, right, cy + mRadius *p);
            }
            canvas.drawRoundRect(mFgRect, mRadius, mRadius, mFgPaint);
            // The track starts once the pill reaches a quarter of the width and is no longer drawn
            // after progress hits 1.
            if (right >= (float) getWidth() / 4 && mCurrentProgress < 1) {
                if (mAnimationBgStart == -1) {
                    mAnimationBgStart = SystemClock.elapsedRealtime();
                }
                p = Math.min(1f, (SystemClock.elapsedRealtime() - mAnimationBgStart) / (float) ANIMATION_TIME_MILLIS);
                ip = mDecelerateInterpolator.getInterpolation(p);
                // The track grows from the pill's left edge to left + mRadius + width/2 over 400
                // ms.
                mBgRect.set(left - mRadius, cy - mRadius, mRadius + left + ((float) getWidth() / 2) * ip, cy + mRadius);
                canvas.drawRoundRect(mBgRect, mRadius, mRadius, mBgPaint);
                // The Math.min clamp makes p exactly 1 at the end; only after this does the
                // progress easing run.
                if (p == 1) {
                    mBackgroundDrawn = true;
                }
            }
            // The frame loop continues through invalidate(); once done, onLoadingCompleted is
            // called from each draw that runs afterwards.
            if (!mAllDone) {
                invalidate();
            } else if (mListener != null){
                mListener.onLoadingCompleted();
            }
        }
    }

    /**
     * Reset the progress view to it's initial state.
     */
    public void reset() {
        // mStarted is left set and no redraw is requested, so the next frame replays the entry
        // phase from the start.
        mAnimationInStart = -1;
        mAnimationBgStart = -1;
        mAnimationOutStart = -1;
        mProgressTarget = 0;
        mBackgroundDrawn = false;
        mCurrentProgress = 0;
        mAllDone = false;
    }

    /**
     * Start the animation.
     */
    public void start() {
        mStarted = true;
        // After completion start() alone requests no frame; reset() must run first for the
        // animation to play again.
        if (!mAllDone) {
            invalidate();
        }
    }

    public void setProgress(float progress) {
        // Clamped to [0, 1]: for example, 1.3 becomes 1 and -0.2 becomes 0. The listener receives
        // the clamped value.
        mProgressTarget = Math.max(0, Math.min(1, progress));
        invalidate();
        if (mListener != null) {
            mListener.onProgressUpdate(mProgressTarget);
        }
    }

    public float getProgress() {
        return mProgressTarget;
    }

    private int dp2px(float dp) {
        // Adding 0.5 before truncating rounds positive pixel values to the nearest integer.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()) + 0.5f);
    }

    public void setOnLoadingCompletedListener(OnLoadingUpdateListener listener) {
        mListener = listener;
    }

    public interface OnLoadingUpdateListener {
        void onLoadingCompleted();

        void onProgressUpdate(float progress);

        void onPreLoadingCompleted();
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
