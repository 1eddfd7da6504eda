package com.renvato.app.widget.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import com.renvato.R;

public class RotatingBitmapDrawable extends BitmapDrawable {

    private float mCurrentRotation = 0f;
    private float mTargetRotation = 0f;
    private boolean mIsRotating = false;
    private long mStartTime;
    private final int mDuration;

    public RotatingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        // The duration comes from a resource, so it follows configuration-specific values.
        mDuration = res.getInteger(R.integer.anim_duration_fast);
    }

    public void rotate(float rotation) {
        // A call made during a rotation restarts from mCurrentRotation, the last completed angle,
        // not the angle on screen. It is compared with the angle being turned to, so asking for
        // the last completed angle again turns back to it.
        if(rotation != mTargetRotation) {
            mIsRotating = true;
            mTargetRotation = rotation;
            mStartTime = SystemClock.elapsedRealtime();
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The rotation is undone at the end, so the host's later drawing is not turned.
        int saveCount = canvas.save();
        if(mIsRotating) {
            // Example: with a 200 ms duration, 100 ms elapsed gives 0.5, which is halfway.
            float progress = Math.min(1,
                    (int)(SystemClock.elapsedRealtime() - mStartTime) / (float)mDuration);
            float rotation = mCurrentRotation
                    + progress * (mTargetRotation - mCurrentRotation);
            // Rotates about the intrinsic centre, not the bounds.
            canvas.rotate(rotation, getIntrinsicWidth() / 2, getIntrinsicHeight() / 2);
            super.draw(canvas);

            // Progress is capped at exactly 1, which makes rotation equal the target. That ends
            // the loop and commits the angle.
            if(rotation != mTargetRotation) {
                invalidateSelf();
            } else {
                mIsRotating = false;
                mCurrentRotation = mTargetRotation;
            }

        } else {
            canvas.rotate(mCurrentRotation, getIntrinsicWidth() / 2,
                    getIntrinsicHeight() / 2);
            super.draw(canvas);
        }
        canvas.restoreToCount(saveCount);
    }

}
