/*
 * Draws a fixed bitmap and then a stroked circle that rises and fades in, holds, then sinks and
 * fades out. This repeats in a cycle of night, fade-in transition, day and fade-out transition.
 * The position within the cycle comes from elapsed time since the first draw. Each draw schedules
 * its own next redraw: often during transitions, and only once per steady phase otherwise.
 */
package com.renvato.app.widget.drawable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.renvato.R;

public class PhotosDrawable extends BitmapDrawable {

    /**
     * These are fractions of the intrinsic size. The circle keeps x fixed and moves y from the
     * FROM fraction to the TO fraction of the height as progress goes from 0 to 1.
     */
    private static final float RELATIVE_POS_X = 0.6730769f;
    private static final float RELATIVE_FROM_POS_Y = 0.44230768f;
    private static final float RELATIVE_TO_POS_Y = 0.30769232f;

    private long mStartTime = -1;
    private int mNightDuration;
    private int mDayDuration;
    private int mTransitionDuration;
    private float mCircleRadius;
    private AccelerateInterpolator mOutInterpolator;
    private DecelerateInterpolator mInInterpolator;
    private Paint mPaint;

    public PhotosDrawable(int nightDuration, int dayDuration, int transitionDuration,
            float circleRadius, float strokeWidth, Context context) {
        super(context.getResources(), BitmapFactory
                .decodeResource(context.getResources(), R.drawable.ic_photos_no_sun));
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());

        mInInterpolator = new DecelerateInterpolator();
        mOutInterpolator = new AccelerateInterpolator();

        mNightDuration = nightDuration;
        mDayDuration = dayDuration;
        mTransitionDuration = transitionDuration;
        mCircleRadius = circleRadius;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The cycle starts at the first draw, not at construction.
        if(mStartTime < 0) {
            mStartTime = SystemClock.elapsedRealtime();
        }

        // For night 1000, transition 500, day 2000, the cycle is 4000. An elapsed time of 5200
        // gives a marker of 1200, which falls in the fade-in: (1200 − 1000) / 500 = 0.4, and
        // decelerating gives 1 − 0.6² = 0.64.
        int timeMarker = (int)((SystemClock.elapsedRealtime() - mStartTime) % (mTransitionDuration
                * 2 + mDayDuration + mNightDuration));

        float progress;
        if(timeMarker < mNightDuration) {
            progress = 0f;
        } else if(timeMarker < mNightDuration + mTransitionDuration) {
            progress = mInInterpolator.getInterpolation((timeMarker - mNightDuration)
                    / (float)mTransitionDuration);
        } else if(timeMarker < mNightDuration + mTransitionDuration + mDayDuration) {
            progress = 1f;
        } else {
            // The fade-out runs from 1 down to 0 and is eased by acceleration (t²). With the
            // numbers above, a marker of 3700 gives 1 − 200 / 500 = 0.6, which becomes 0.36.
            progress = mOutInterpolator.getInterpolation(1f
                    - (timeMarker - (mNightDuration + mTransitionDuration + mDayDuration))
                    / (float)mTransitionDuration);
        }

        // Both the alpha and the height follow the same progress, so the circle is invisible at 0
        // and fully opaque at its highest point at 1.
        mPaint.setAlpha(Math.round(255f * progress));
        canvas.drawCircle(RELATIVE_POS_X * getIntrinsicWidth(),
                (RELATIVE_FROM_POS_Y - (RELATIVE_FROM_POS_Y - RELATIVE_TO_POS_Y) * progress)
                        * getIntrinsicHeight(), mCircleRadius, mPaint);

        // schedule next frame (scheduleSelf expects an absolute uptime)
        scheduleSelf(new Runnable() {
            @Override
            public void run() {
                // While progress is strictly between 0 and 1, the next redraw comes after 1000 /
                // 60 = 16 ms. Otherwise it waits until the night phase ends (marker 300 of night
                // 1000 waits 700 ms), or, once past the night, until the day phase ends.
                invalidateSelf();
            }
        }, SystemClock.uptimeMillis() + (progress != 0 && progress != 1 ? (1000 / 60)
                : timeMarker < mNightDuration ? mNightDuration - timeMarker
                : (mNightDuration + mTransitionDuration + mDayDuration) - timeMarker));
    }

}
