/*
 * Fades the player out while shrinking its height to the title bar height, and fades it back in
 * while growing it to its earlier height, muting the sound while hidden. Each of hide() and show()
 * posts a runnable that re-posts itself, setting the layout height from the time elapsed since the
 * start. When the runnable finishes, it moves mCurrentState to the matching resting state. show()
 * depends on hide() having saved the volume and height first.
 */
package com.renvato.app.widget.video.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;

import com.renvato.R;

/**
 * Base class that adds animated show and hide to the {@link PlayerBase}
 * 
 *
 */
public class BroadcastPlayerBase extends PlayerBase {

    /**
     * Start time shared by both height loops, taken from elapsedRealtime so the loops measure the
     * same clock.
     */
    private long mAnimStartMillis;

    private AlphaAnimation mAlphaIn;
    private AlphaAnimation mAlphaOut;

    /**
     * Volume saved by hide() before muting and given back by show().
     */
    private float mVolume;
    private int mAnimationDuration;
    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Full height saved by hide(); show() grows back to it before handing the height to
     * WRAP_CONTENT.
     */
    private int mHeight;
    private int mMinimizedHeight;

    /**
     * show() and hide() are ignored while either animation is running, so the two height loops
     * never run together; show() is ignored unless hidden and hide() while hidden, so neither
     * restores nor saves the volume and height of the other state.
     */
    private int mCurrentState;
    private static final int STATE_ANIMATING_AWAY = 0;
    private static final int STATE_IS_AWAY = 1;
    private static final int STATE_ANIMATING_IN = 2;
    private static final int STATE_IS_IN = 3;

    public BroadcastPlayerBase(Context context) {
        super(context);
        init();
    }

    public BroadcastPlayerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BroadcastPlayerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mAnimationDuration = getResources().getInteger(R.integer.anim_duration_player);

        mAlphaIn = new AlphaAnimation(0, 1);
        mAlphaOut = new AlphaAnimation(1, 0);

        mAlphaIn.setDuration(mAnimationDuration);
        mAlphaOut.setDuration(mAnimationDuration);

        // Fill-after keeps the final alpha once an animation ends, so a hidden player stays
        // transparent.
        mAlphaIn.setFillAfter(true);
        mAlphaOut.setFillAfter(true);

        mMinimizedHeight = getResources().getDimensionPixelSize(R.dimen.titlebar_height);
        // The player starts shown, so the first show() is ignored until a hide() has saved mVolume
        // and mHeight.
        mCurrentState = STATE_IS_IN;
    }


    public void hide() {

        if(!isAnimating() && !isHidden()) {

            mCurrentState = STATE_ANIMATING_AWAY;
            mVolume = getVolume();
            mAnimStartMillis = SystemClock.elapsedRealtime();
            mHeight = getHeight();
            setVolume(0);
            startAnimation(mAlphaOut);

            post(new Runnable() {
                @Override
                public void run() {

                    // Capping at 1 makes a late frame land on the final height, so the loop ends
                    // instead of overshooting.
                    float alpha = Math.min(1f, (float) (SystemClock.elapsedRealtime() - mAnimStartMillis) / (float) mAnimationDuration);

                    float progressAlpha = mInterpolator.getInterpolation(alpha);
                    // Height goes from mHeight down to mMinimizedHeight. For example, with mHeight
                    // 600, mMinimizedHeight 100 and progress 0.5, it is 100 + round(500 - 250) =
                    // 350.
                    getLayoutParams().height = mMinimizedHeight + Math.round(mHeight - mMinimizedHeight - ((float)mHeight - (float)mMinimizedHeight) * progressAlpha);
                    requestLayout();
                    if(progressAlpha < 1) {
                        post(this);
                    } else {
                        onHideComplete();
                    }
                }
            });
        }
    }

    public boolean isAnimating() {
        return mCurrentState == STATE_ANIMATING_IN || mCurrentState == STATE_ANIMATING_AWAY;
    }

    public boolean isHidden() {
        return mCurrentState == STATE_IS_AWAY || mCurrentState == STATE_ANIMATING_AWAY;
    }

    public void show() {

        if(!isAnimating() && isHidden()) {

            mCurrentState = STATE_ANIMATING_IN;
            mAnimStartMillis = SystemClock.elapsedRealtime();

            setVisibility(View.VISIBLE);
            setVolume(mVolume);
            startAnimation(mAlphaIn);

            post(new Runnable() {
                @Override
                public void run() {

                    float alpha = Math.min(1f, (float) (SystemClock.elapsedRealtime() - mAnimStartMillis) / (float) mAnimationDuration);
                    float progressAlpha = mInterpolator.getInterpolation(alpha);
                    // Height goes from mMinimizedHeight up to mHeight. For example, with the same
                    // numbers at progress 0.5, it is 100 + round(250) = 350.
                    getLayoutParams().height = mMinimizedHeight + Math.round(((float)mHeight - (float)mMinimizedHeight) * progressAlpha);
                    requestLayout();
                    if(progressAlpha < 1) {
                        post(this);
                    } else {
                        onShowComplete();
                    }
                }
            });
        }
    }

    private void onShowComplete() {
        // WRAP_CONTENT replaces the fixed pixel height, so the shown player follows its content
        // again.
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mCurrentState = STATE_IS_IN;
    }

    private void onHideComplete() {
        mCurrentState = STATE_IS_AWAY;
    }

    public int getAnimationDuration() {
        return mAnimationDuration;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while hidden or fading out, so the shrunken player cannot be
        // operated.
        if(!isHidden()) {
            super.onClick(v);
        }
    }
}
