/*
 * Animates its own width between a collapsed width and the width of its first child, so a
 * HorizontalScrollView becomes a horizontal expander. Every expand, collapse and toggle call ends
 * in toggle(boolean, int), which records both widths, fades the child and then either sets the
 * final width at once or steps it with a self-reposting Runnable on the UI thread. mIsAnimating
 * blocks new requests until a run ends, and mExpanded flips only at the end, just before the
 * listener hears the new state. User touches never scroll it.
 */
package com.renvato.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView to expand the underlying views. The underlying views child has to have a static size* (not fill_parent).
 * <br />
 * <br />
 * *The target view can define a minimum width, though
 * 
 */
public class HorizontalExpandableView extends HorizontalScrollView implements OnExpansionCompletedListener {
    /**
     * Default duration for the calls without a time, also set on both fades when the view is
     * built.
     */
    private int ANIMATION_TIME_MILLIS = 250;

    private AlphaAnimation mAlphaIn, mAlphaOut;
    private boolean mExpanded = false;
    /**
     * This view's width captured just before an expansion starts; the collapsed end of every
     * animation.
     */
    private int mMinimizedWidth = 0;
    private int mExpandedWidth = 0;

    private DecelerateInterpolator mInterpolator;
    /**
     * Uptime in ms at which the current animation began; the stepping Runnable measures progress
     * from it.
     */
    private long mAnimationStart = 0;
    private boolean mIsAnimating = false;
    private OnExpansionCompletedListener mListener;

    public HorizontalExpandableView(Context context) {
        super(context);
        init();
    }

    public HorizontalExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalExpandableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(HorizontalExpandableView.OVER_SCROLL_NEVER);
        }

        setFadingEdgeLength(0);

        mInterpolator = new DecelerateInterpolator();
        mAlphaIn = new AlphaAnimation(0, 1.0f);
        mAlphaOut = new AlphaAnimation(1.0f, 0);
        mAlphaIn.setDuration(ANIMATION_TIME_MILLIS);
        mAlphaOut.setDuration(ANIMATION_TIME_MILLIS);
        // Keeps the child at its final alpha after a fade, so a collapsed child stays invisible
        // instead of snapping back.
        mAlphaIn.setFillAfter(true);
        mAlphaOut.setFillAfter(true);

        // With both touch overrides returning false, the user cannot move this view; its width
        // changes only through code.
        setEnabled(false);
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    public void toggle() {
        toggle(!mExpanded, ANIMATION_TIME_MILLIS);
    }

    public void toggle(int time) {
        toggle(!mExpanded, time);
    }

    public void expand() {
        toggle(true, ANIMATION_TIME_MILLIS);
    }

    public void collapse() {
        toggle(false, ANIMATION_TIME_MILLIS);
    }

    public void expand(int time) {
        toggle(true, time);
    }

    public void collapse(int time) {
        toggle(false, time);
    }

    public void toggle(boolean expand, final int time) {
        // Ignored while animating, with no child to measure, or when already in the requested
        // state, so repeated expand() calls do nothing.
        if (!mIsAnimating && getChildCount() != 0 && expand != mExpanded) {
            // The collapsed width is read only before expanding; a collapse reuses the width saved
            // then, because the current width is the expanded one.
            if (!mExpanded) {
                mMinimizedWidth = getWidth();
            }

            View target = getChildAt(0);
            mExpandedWidth = target.getWidth();

            mAnimationStart = SystemClock.elapsedRealtime();

            mAlphaIn.setDuration(time);
            mAlphaOut.setDuration(time);
            // mExpanded still holds the old state here, so a collapse fades the child out and an
            // expand fades it in.
            target.startAnimation(mExpanded ? mAlphaOut : mAlphaIn);

            if (time == 0) {
                ViewGroup.LayoutParams p = getLayoutParams();
                int base = mMinimizedWidth;
                int diff = mExpandedWidth - mMinimizedWidth;

                // Jumps to the end width: expanding gives minimized plus the full difference,
                // collapsing gives the minimized width.
                p.width = base + (mExpanded ? 0 : 1) * diff;
                requestLayout();
                mExpanded = !mExpanded ? true : false;

                if (mListener != null) {
                    mListener.onExpansionCompleted(mExpanded);
                }

            } else {

                mIsAnimating = true;
                post(new Runnable() {
                    public void run() {
                        // Elapsed time over duration, clamped to 1, then decelerated. Example: 100
                        // to 400 px over 250 ms; at 125 ms raw 0.5 becomes 1 - (1 - 0.5)^2 = 0.75,
                        // so the width is 100 + 225 = 325 px.
                        float progress = mInterpolator.getInterpolation(Math.min(1f, (float) (SystemClock
                                .elapsedRealtime() - mAnimationStart)
                                / time));
                        ViewGroup.LayoutParams p = getLayoutParams();
                        int base = mMinimizedWidth;
                        float diff = mExpandedWidth - mMinimizedWidth;

                        // Since mExpanded flips only at the end, a collapse runs from the expanded
                        // width down to the minimized one; the cast drops fractions.
                        p.width = base + (int) ((mExpanded ? (1f - progress) : progress) * diff);

                        requestLayout();

                        if (progress < 1f) {
                            // Reposting the same Runnable queues the next step until progress
                            // reaches 1.
                            post(this);

                        } else {
                            mExpanded = !mExpanded ? true : false;
                            mIsAnimating = false;
                            if (mListener != null) {
                                mListener.onExpansionCompleted(mExpanded);
                            }
                        }

                    }
                });
            }
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setOnExpansionCompletedListener(OnExpansionCompletedListener listener) {
        mListener = listener;
    }

    @Override
    public void onExpansionCompleted(boolean isExpanded) {
        // Registered on another expander, this view flips its own state with the default duration
        // each time that one finishes.
        toggle();
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
