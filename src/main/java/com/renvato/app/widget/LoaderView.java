/*
 * Draws a three-dot loading animation: dots at the left, centre and right pulse in size and alpha
 * one after another, then all rest before the cycle repeats. The clock starts at the first onDraw,
 * and each frame derives every dot's phase from elapsed time alone. Dot size and the outer dots'
 * places follow the view height.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

public class LoaderView extends View{

    private Paint mPaint;
    private long mStartTime;
    private boolean mStarted = false;
    /**
     * Timing in ms: each dot pulses for mDuration, starts mDelay after the previous one, and
     * mSilentDelay of rest follows, so a cycle is 800 + 2 * 180 + 240 = 1400 ms.
     */
    private int mDuration = 800;
    private int mDelay = 180;
    private int mSilentDelay = 240;
    private static final int FRAMES_PER_SECOND = 60;
    /**
     * Maps 0 to 0.5, 0.5 to 1 and 1 back to 0.5, so a dot rests at half its pulse and peaks
     * mid-pulse.
     */
    private static Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float x) {
            return (float) (1 + Math.sin(x * Math.PI)) / 2;
        }
    }; 
    
    /**
     * 256 / 100 rounds to 3 and 256 * 40 / 100 to 102, roughly 1% to 40% opacity.
     */
    private int mMinAlpha = Math.round(256f/100f);
    private int mMaxAlpha = Math.round(256f/100f*40f);
    
    public LoaderView(Context context) {
        super(context);
        init();
    }
    
    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public LoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xffffffff);        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Drawing goes through a software layer on API 11 and up.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    @Override
    public void onDraw(Canvas canvas){
        if (!mStarted) {
            mStarted = true;
            mStartTime = SystemClock.elapsedRealtime();
        }
        
        // Time inside the current 1400 ms cycle.
        long time2Draw = (SystemClock.elapsedRealtime() - mStartTime) % (mDuration + mDelay * 2 + mSilentDelay);
        float progress = 0f;
        
        // draw from left to right
        // first circle
        if (time2Draw > mDuration){
            progress = 0f;
        } else {
            // Example at 400 ms: this dot has progress 0.5, mapped to 1, giving alpha 102 and
            // radius 0.5 * height; the second dot is at (400 - 180) / 800 = 0.275 and the third at
            // 0.05.
            progress = (float) (time2Draw) / (float) mDuration;
        }
        progress = sInterpolator.getInterpolation(progress);
        // At rest (mapped 0.5) alpha is 3 + round(49.5) = 53 and radius 0.475 * height.
        mPaint.setAlpha(mMinAlpha + Math.round((mMaxAlpha - mMinAlpha) * progress));
        canvas.drawCircle(getHeight() / 2, getHeight() / 2, getHeight() * (0.45f + 0.05f * progress), mPaint);
        
        // second circle
        if(time2Draw < mDelay || time2Draw > mDuration + mDelay){
            progress = 0f;
        } else {
            progress = (float) (time2Draw - mDelay) / (float) mDuration;
        }
        progress = sInterpolator.getInterpolation(progress);
        mPaint.setAlpha(mMinAlpha + Math.round((mMaxAlpha - mMinAlpha) * progress));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() * (0.45f + 0.05f * progress), mPaint);
        
        // third circle
        if(time2Draw < mDelay * 2 || time2Draw > mDelay * 2 + mDuration){
            progress = 0f;
        } else {
            progress = (float) (time2Draw - mDelay * 2) / (float) mDuration;
        }

        progress = sInterpolator.getInterpolation(progress);
        mPaint.setAlpha(mMinAlpha + Math.round((mMaxAlpha - mMinAlpha) * progress));
        // Mirrors the first dot, half a height in from the right edge.
        canvas.drawCircle(getWidth() - getHeight() / 2, getHeight() / 2, getHeight() * (0.45f + 0.05f * progress), mPaint);
        
        // A redraw about every 16 ms keeps the animation going as long as drawing continues.
        postInvalidateDelayed(1000 / FRAMES_PER_SECOND);
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
