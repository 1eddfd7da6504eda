package com.renvato.app.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an ImageView on the window level to perform an animation such as the
 * actionUp animation. You can do an animate and stop an animation with the
 * static methods in this class. There can be multiple animations going on at
 * once, so you need to control the multiple currently active animations. You do
 * so with an animation id. This id is returned when you start an animation. You
 * can then use this animation id to stop an animation, update its target, or
 * set an onAnimationEndedListener.
 *
 */
public class WindowLevelImageAnimation extends FrameLayout {

    private static final int MSG_REMOVE = 0;
    private static final int MSG_ANIMATE = 1;
    /**
     * The position is updated every 20 ms, about 50 times a second, until removal.
     */
    private static final int ANIMATION_UPDATE_RATE_MILLIS = 20;

    private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    private final Handler mHandler;
    private final ImageView mImageView;
    private final long mStartTime;
    private final long mDuration;
    private final Interpolator mInterpolator;

    private Rect mStartRect = new Rect(), mToRect = new Rect(), mTempRect = new Rect();
    private Rect mTargetRect = null;
    private long mSetTargetTime;

    private OnAnimationEndedListener mAnimationEndedListener = null;
    private Animation mAnimateOutAnimation;

    private Animation.AnimationListener mOnEndAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            remove();
        }
    };

    public static interface OnAnimationEndedListener {

        /**
         * Called Ui thread
         */
        void onAnimationEnded();

    };

    /**
     * This map holds every animation still in its window. Only ids present here can be cancelled,
     * retargeted or given a listener.
     */
    private static final Map<Integer, WindowLevelImageAnimation> ANIMATING_MAP = new HashMap<Integer, WindowLevelImageAnimation>();

    private final int mId;
    /**
     * Ids grow by one per animation, so they do not repeat until the int wraps.
     */
    private static int ID_COUNTER = 0;

    private WindowLevelImageAnimation(Drawable img, ScaleType scaleType, View view,
                                      Rect to, long duration, Interpolator interpolator, Animation animateOut) {

        super(view.getContext().getApplicationContext());

        mAnimateOutAnimation = animateOut;

        if (mAnimateOutAnimation != null) {
            // The out animation ends in remove(), so the window is taken down once the fade-out
            // finishes.
            mAnimateOutAnimation.setAnimationListener(mOnEndAnimationListener);
        }

        mId = ID_COUNTER++;
        // Both times start equal, so a retarget measures its own progress from the moment
        // setTarget was called.
        mStartTime = mSetTargetTime = SystemClock.uptimeMillis();
        mDuration = duration;
        mInterpolator = (interpolator == null) ? DECELERATE_INTERPOLATOR : interpolator;

        mImageView = new ImageView(getContext());
        mImageView.setImageDrawable(img);
        mImageView.setScaleType(scaleType);

        int[] viewLoc = new int[2];
        view.getLocationOnScreen(viewLoc);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.LEFT | Gravity.TOP;

        int width = view.getWidth();
        int height = view.getHeight();
        mStartRect.set(viewLoc[0], viewLoc[1], viewLoc[0] + width, viewLoc[1] + height);
        // With no target the end rect is the start rect, so only the fade-in alpha changes.
        mToRect = to == null ? mStartRect : to;

        flp.leftMargin = viewLoc[0];
        flp.topMargin = viewLoc[1];
        flp.width = width;
        flp.height = height;

        addView(mImageView, flp);
        setBackgroundColor(0);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The two-int constructor sets type and flags, and both are overwritten below. Width and
        // height stay match-parent, and with FLAG_LAYOUT_IN_SCREEN the screen coordinates used as
        // margins place the image over the view.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(0, 0);
        wlp.gravity = Gravity.CENTER;
        wlp.format = PixelFormat.TRANSLUCENT;
        // The overlay takes no touch or focus, so input goes to the window underneath.
        wlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wlp.type = WindowManager.LayoutParams.TYPE_TOAST;

        windowManager.addView(this, wlp);

        ANIMATING_MAP.put(mId, this);

        // The Handler binds to the calling thread's looper, so animate must be called on a thread
        // that has one.
        mHandler = new Handler() {
            // Once set, every later message is ignored. This ends the self-rescheduling animate
            // loop and makes repeated cancels no-ops.
            boolean stopped = false;

            @Override
            public void handleMessage(Message msg) {
                if (!stopped) {
                    switch (msg.what) {
                        case MSG_REMOVE:
                            stopped = true;
                            if (mAnimateOutAnimation != null) {
                                startAnimation(mAnimateOutAnimation);
                            } else {
                                remove();
                            }
                            break;

                        case MSG_ANIMATE:
                            updatePosition();
                            sendEmptyMessageDelayed(MSG_ANIMATE, ANIMATION_UPDATE_RATE_MILLIS);
                            break;
                    }
                }
            }
        };

        // Removal is scheduled automatically after six durations. With 300 ms the image holds at
        // its target until 1800 ms.
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE, duration * 6);
        mHandler.sendEmptyMessage(MSG_ANIMATE);
    }

    private void updatePosition() {
        // This locks against setTarget and setOnAnimationEndedListener, which may run on other
        // threads.
        synchronized (this) {
            long time = SystemClock.uptimeMillis() - mStartTime;
            // The step is clamped at 1, so after the duration the image stays at the target.
            float stepPercent = (float) time / mDuration;
            if (stepPercent > 1) {
                stepPercent = 1;
            }
            stepPercent = mInterpolator.getInterpolation(stepPercent);

            Rect toRect = mToRect;

            if (mTargetRect != null) {
                time = SystemClock.uptimeMillis() - mSetTargetTime;
                // A new target is reached over the time left. With duration 300 and a target set
                // at 100 ms, it blends over 200 ms. A target set once the duration is over blends
                // over a whole duration.
                long timeLeft = mDuration - (mSetTargetTime - mStartTime);
                float targetPercent = (float) time / (timeLeft > 0 ? timeLeft : mDuration);
                if (targetPercent > 1f) {
                    targetPercent = 1;
                }
                // Retargeting always decelerates, whatever interpolator the caller passed.
                targetPercent = DECELERATE_INTERPOLATOR.getInterpolation(targetPercent);

                mTempRect.left = mToRect.left + Math.round(((float) mTargetRect.left - mToRect.left) * targetPercent);
                mTempRect.top = mToRect.top + Math.round(((float) mTargetRect.top - mToRect.top) * targetPercent);
                mTempRect.bottom = mToRect.bottom + Math.round(((float) mTargetRect.bottom - mToRect.bottom) * targetPercent);
                mTempRect.right = mToRect.right + Math.round(((float) mTargetRect.right - mToRect.right) * targetPercent);

                toRect = mTempRect;
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
            lp.leftMargin = mStartRect.left + Math.round((toRect.left - mStartRect.left) * stepPercent);
            lp.topMargin = mStartRect.top + Math.round((toRect.top - mStartRect.top) * stepPercent);
            lp.width = mStartRect.width() + Math.round((toRect.width() - mStartRect.width()) * stepPercent);
            lp.height = mStartRect.height() + Math.round((toRect.height() - mStartRect.height()) * stepPercent);
            // Alpha follows the interpolated step. With the default decelerate, halfway in time
            // gives 0.75, which is alpha 191.
            mImageView.getDrawable().setAlpha(Math.round(stepPercent * 255));
            // The new margins and size only take effect on the next layout.
            mImageView.requestLayout();
        }
    }

    private void remove() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        // The listener fires before the window is removed, on the handler's thread.
        OnAnimationEndedListener endedListener = mAnimationEndedListener;
        if (endedListener != null) {
            endedListener.onAnimationEnded();
        }

        // Dropping the id first makes later cancel and setTarget calls for it no-ops.
        ANIMATING_MAP.remove(mId);

        windowManager.removeView(this);
    }

    // animate functions
    public static final int animate(Drawable img, View view, Rect to, long duration, Interpolator interpolator) {
        // The default scale type is CENTER_INSIDE.
        return animate(img, ScaleType.CENTER_INSIDE, view, to, duration, interpolator);
    }

    public static final int animate(Drawable img, View view, long duration) {
        return animate(img, view, null, duration, null);
    }

    public static final int animate(Drawable img, ScaleType scaleType, View view, long duration) {
        return animate(img, scaleType, view, null, duration, null);
    }

    public static final int animate(Drawable img, View view, Rect to, long duration) {
        return animate(img, view, to, duration, null);
    }

    public static final int animate(Drawable img, ScaleType scaleType, View view, Rect to, long duration) {
        return animate(img, scaleType, view, to, duration, null);
    }

    public static final int animate(Drawable img, ScaleType scaleType, View view, Rect to, long duration,
                                    Interpolator interpolator) {
        return animate(img, scaleType, view, to, duration, interpolator, null);
    }

    /**
     * This is the main animation function. All the animate functions end up at
     * this one with different parameters.
     *
     * @param img          The image to be animated.
     * @param scaleType    How the image needs to be scaled. Use
     *                     ScaleType.CENTER_INSIDE when you use a rect to determine
     *                     destination size.
     * @param view         The view to determine the start position and size. If this
     *                     is the target for the animation, do not apply scale type
     *                     to start the animation smoothly.
     * @param to           When null, takes initial sizing from view.
     * @param duration     Animation duration in milliseconds.
     * @param interpolator Animation transition interpolator, when null will fall
     *                     back to decellerate interpolator.
     * @param animateOut   Animation you want to use to animate the image back out
     *                     after a delay of (duration * 6), when null just removes
     *                     image from parent layout. Especially this parameter is
     *                     good for animations with a list view, where the user
     *                     might scroll away quickly.
     * @return The id of your animation, use this id to change the target or stop
     * the animation.
     */
    public static final int animate(Drawable img, ScaleType scaleType, View view, Rect to, long duration,
                                    Interpolator interpolator, Animation animateOut) {

        // By the time the id is returned, the window is already added and the first animate
        // message is queued.
        return new WindowLevelImageAnimation(img, scaleType, view, to, duration,
                interpolator, animateOut).mId;
    }

    /**
     * Can be called on UI thread or on different thread.
     *
     * @param animationId
     */
    public static final void cancelAnimation(int animationId) {
        WindowLevelImageAnimation animation = ANIMATING_MAP.get(animationId);
        if (animation != null) {
            // Removal goes through the handler, so it runs on the handler's thread whichever
            // thread calls cancel.
            animation.mHandler.sendEmptyMessage(MSG_REMOVE);
        }
    }

    /**
     * Can be used during an animation if the target has changed during the
     * animation. For example when the item in a list view scrolls. Can be
     * called on UI thread or on different thread.
     *
     * @param animationId
     * @param target
     */
    public static final void setTarget(int animationId, Rect target) {
        WindowLevelImageAnimation animation = ANIMATING_MAP.get(animationId);
        if (animation != null) {
            synchronized (animation) {
                // The Rect is stored as given, not copied. It must be in screen coordinates, as
                // viewToWindowRect produces.
                animation.mTargetRect = target;
                animation.mSetTargetTime = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Can be used during an animation if the target has changed during the
     * animation. For example when the item in a list view scrolls. Can be
     * called on UI thread or on different thread.
     *
     * @param animationId
     * @param target
     */
    public static final void setTarget(int animationId, View target) {
        setTarget(animationId, viewToWindowRect(target));
    }

    /**
     * This returns screen coordinates, the same space as the start rect taken in the constructor.
     */
    public static final Rect viewToWindowRect(View target) {
        int[] viewLoc = new int[2];
        target.getLocationOnScreen(viewLoc);
        int width = target.getWidth();
        int height = target.getHeight();

        return new Rect(viewLoc[0], viewLoc[1], viewLoc[0] + width, viewLoc[1] + height);
    }

    /**
     * Can be used during an animation to set a listener so you get notified
     * when the animation is removed from the window manager. Can be called on
     * UI thread,
     *
     * @param animationId
     * @param listener
     */
    public static final void setOnAnimationEndedListener(int animationId, OnAnimationEndedListener listener) {
        WindowLevelImageAnimation animation = ANIMATING_MAP.get(animationId);
        if (animation != null) {
            synchronized (animation) {
                animation.mAnimationEndedListener = listener;
            }
        }
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
