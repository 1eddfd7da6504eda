package com.renvato.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This FrameLayout will be added to the window manager as an overlay window. Drawables to animate will
 * be added as ImageViews and animated by manually changing their layout parameters.
 * This is done by animating the transition between the source {@link Rect} of each source view and
 * its target Rect.
 *
 *
 * Basic usage:
 * {@code
 * List<Drawable> transitionDrawables = new ArrayList<>();
 * List<View> transitionViews = new ArrayList<>();
 * List<Rect> targetRects = new ArrayList<>();
 * Rect rect;
 *
 * // populate transitionDrawables, transitionViews and targetRects
 * ...
 *
 * rect = new Rect(0, 0, 100, 100);
 * targetRects.add(rect);
 * >> OR >>
 * rect = WindowLevelMultipleImagesAnimation.viewToWindowRect(targetView);
 * targetRects.add(rect);
 *
 * // animate detached Views
 * WindowLevelMultipleImagesAnimation.animate(this, transitionDrawables, ScaleType.FIT_CENTER, transitionViews,
 *      targetRects, DEFAULT_DURATION, interpolator);
 * }
 *
 */
public class WindowLevelMultipleImagesAnimation extends FrameLayout {

    /**
     * The default interpolator for animation. This is also the default used by Android animations.
     */
    private static final Interpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Animation update rate in milliseconds. Default is 10ms
     */
    private static final int ANIMATION_UPDATE_RATE_MILLIS = 10;
    /**
     * Handler message for removing the view.
     */
    private static final int MSG_REMOVE = 0;
    /**
     * Handler message for animating the views.
     */
    private static final int MSG_ANIMATE = 1;

    public static interface OnAnimationEndedListener {

        public void onAnimationEnded();

    }

    /**
     * A map that holds the animating {@link WindowLevelMultipleImagesAnimation} instances. They are mapped
     * to their ID that can be retrieved with the return-value of {@link #animate}.
     */
    private static final Map<Integer, WindowLevelMultipleImagesAnimation> ANIMATING_MAP =
            new HashMap<Integer, WindowLevelMultipleImagesAnimation>();
    private static int ID_COUNTER = 0;

    /**
     * The interpolator used for this animation.
     */
    private final Interpolator mInterpolator;
    /**
     * The duration used for this animation (in milliseconds)
     */
    private final long mDuration;
    /**
     * The ordered target {@link Rect}s the image views animate to.
     */
    private List<Rect> mToRects;
    /**
     * The ordered {@link Rect}s of the source views the image views start from.
     */
    private List<Rect> mStartRects;
    /**
     * The {@link ImageView}s used to display the drawables.
     */
    private final ArrayList<ImageView> mImageViews;
    /**
     * The time uptimeMillis when the animation started.
     */
    private final long mStartTime;
    /**
     * The ID for this animation.
     */
    private final int mId;
    /**
     * The handler used for sending the updates (and for removing the
     * animation).
     */
    private final Handler mHandler;
    /**
     * The time uptimeMillis when the targets were set.
     */
    private long mSetTargetTime;
    private OnAnimationEndedListener mAnimationEndedListener = null;

    private WindowLevelMultipleImagesAnimation(Context ctx, List<Drawable> drawables, ImageView.ScaleType scaleType,
            List<View> fromViews, List<Rect> toRects, long duration, Interpolator interpolator) {
        // The view holds the application context rather than the passed one, so it keeps no
        // reference to the caller's Activity while it sits in the window for up to four durations.
        super(ctx.getApplicationContext());

        // init members
        if(drawables.size() != fromViews.size() || drawables.size() != toRects.size()) {
            // The three lists are matched by index, so their sizes must agree. Checking here fails
            // before any view is built or any window is added.
            throw new IllegalArgumentException("You need to provide the same amout of Drawables, source Views and Rects");
        }

        // The static counter is never reset, so each instance gets a distinct ID. The ID is both
        // the key in ANIMATING_MAP and the handle returned by animate.
        mId = ID_COUNTER++;
        mSetTargetTime = SystemClock.uptimeMillis();
        // Start and target times come from one reading, so the first frame is computed from the
        // same origin as the start rects.
        mStartTime = mSetTargetTime;
        mDuration = duration;
        // A null interpolator falls back to accelerate-decelerate.
        mInterpolator = (interpolator == null ? DEFAULT_INTERPOLATOR : interpolator);

        mImageViews = new ArrayList<>(drawables.size());

        // init imageViews from drawables
        for(Drawable dw : drawables) {
            ImageView view = new ImageView(getContext());
            view.setImageDrawable(dw);
            view.setScaleType(scaleType);
            mImageViews.add(view);
        }

        // place each ImageView at the screen position of its source view
        mStartRects = new ArrayList<>(fromViews.size());
        // i indexes mImageViews in step with fromViews, which relies on the size check above.
        int i = 0;
        for (View fromView : fromViews) {
            // get window coordinates from the View for the start rect
            int[] fromViewCoors = new int[2];
            // These are screen coordinates. The overlay lays its children out from the screen
            // origin, so they can be used directly as margins.
            fromView.getLocationOnScreen(fromViewCoors);
            // Create and add the animating ImageView to this frame layout
            LayoutParams frlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Anchoring children at the top-left makes leftMargin and topMargin act as absolute x
            // and y.
            frlp.gravity = Gravity.LEFT + Gravity.TOP;

            Rect startRect;
            // Size is read once, here. A source view that has not been laid out yet reports 0 and
            // gives an empty start rect.
            int fromWidth = fromView.getWidth();
            int fromHeight = fromView.getHeight();

            startRect = new Rect();
            // Example: a view at (40, 100) sized 200x150 gives Rect(40, 100, 240, 250).
            startRect.set(fromViewCoors[0], fromViewCoors[1],
                    (fromViewCoors[0] + fromWidth), fromViewCoors[1] + fromHeight);
            mStartRects.add(startRect);

            frlp.leftMargin = fromViewCoors[0];
            frlp.topMargin = fromViewCoors[1];
            frlp.width = fromWidth;
            frlp.height = fromHeight;
            // Each ImageView starts exactly over its source view's bounds.
            addView(mImageViews.get(i), frlp);
            i++;
        }

        // The caller's list is stored, not copied, so changing it while the animation runs affects
        // later frames.
        mToRects = toRects;

        // prepare FrameLayout
        setBackgroundColor(Color.TRANSPARENT);

        // add view to window
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(0, 0);
        lp.gravity = Gravity.CENTER;
        lp.format = PixelFormat.TRANSLUCENT;
        // Allow screen interaction to pass through the window
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.type = WindowManager.LayoutParams.TYPE_TOAST;

        // If addView throws, the constructor fails before the instance is put in ANIMATING_MAP and
        // before any message is queued.
        wm.addView(this, lp);
        // Registering makes the instance reachable by cancelAnimation and
        // setOnAnimationEndedListener. The map holds it until MSG_REMOVE is handled.
        ANIMATING_MAP.put(mId, WindowLevelMultipleImagesAnimation.this);

        // setup the handler and send the start message
        mHandler = new Handler() {

            // use this to make sure the animation is not executed again
            boolean stopped = false;

            @Override
            public void handleMessage(Message msg) {
                // MSG_ANIMATE frames that are already queued still arrive after removal, and a
                // cancel plus the timed removal can deliver MSG_REMOVE twice. The flag drops all
                // of these, so the listener fires once and removeView runs once.
                if (!stopped) {
                    switch (msg.what) {
                        // animate the drawable
                        case MSG_ANIMATE:
                            // update the position of the view
                            updatePosition();
                            // send an update
                            sendEmptyMessageDelayed(MSG_ANIMATE,
                                    ANIMATION_UPDATE_RATE_MILLIS);
                            // Frames keep repeating after progress reaches 1; the images simply
                            // stay on their targets until removal.
                            break;

                        case MSG_REMOVE:
                            // stop this handler
                            stopped = true;
                            // notify listener on end of animation
                            OnAnimationEndedListener end = mAnimationEndedListener;
                            // The listener runs before the view leaves the window, so the images
                            // are still shown at their targets.
                            if(end != null) {
                                end.onAnimationEnded();
                            }
                            // remove the animating instance from the map
                            ANIMATING_MAP.remove(mId);
                            // remove the view from the window
                            wm.removeView(WindowLevelMultipleImagesAnimation.this);
                            break;
                    }
                }
            }
        };
        // remove the view after four times the animation duration
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE, 4L * duration);
        // The handler posts to the constructing thread's Looper, so animate must be called on a
        // thread that has one. With a 300 ms duration, removal comes at 1200 ms, and the last 900
        // ms repeat the final frame.
        mHandler.sendEmptyMessage(MSG_ANIMATE);
    }

    public void resolveRtlPropertiesIfNeeded_2() {}

    /**
     * Updates the view position every
     * {@code ANIMATION_UPDATE_RATE_MILLIS}.
     */
    private void updatePosition() {
        // This is the same lock that setOnAnimationEndedListener takes on the instance.
        synchronized (WindowLevelMultipleImagesAnimation.this) {
            // calculate the progress
            long totalTime = SystemClock.uptimeMillis() - mStartTime;
            // Example: 150 ms into a 300 ms animation gives 0.5 before interpolation.
            float progress = totalTime / (float) mDuration;
            // keep it in bounds
            progress = (progress > 1f) ? 1f : progress;
            // modify the progress by the interpolation
            progress = mInterpolator.getInterpolation(progress);

            int i = 0;
            // mToRects drives the loop, and the other two lists are read by the same index.
            for(Rect toRect : mToRects) {
                // apply the rect-transition to the margins
                final Rect startRect = mStartRects.get(i);
                final ImageView imageView = mImageViews.get(i);
                final LayoutParams imageLayoutParams = (LayoutParams) imageView
                        .getLayoutParams();

                // Example: start left 40, target left 100, progress 0.5 gives 40 + round(30) = 70.
                // Progress 0 yields the start values and progress 1 the target values exactly.
                imageLayoutParams.leftMargin = startRect.left + Math.round((toRect.left - startRect.left) * progress);
                imageLayoutParams.topMargin = startRect.top + Math.round((toRect.top - startRect.top) * progress);
                imageLayoutParams.width = startRect.width() + Math.round((toRect.width() - startRect.width()) * progress);
                imageLayoutParams.height = startRect.height() + Math.round((toRect.height() - startRect.height()) * progress);
                i++;
            }
            // The margins were changed in place on the existing LayoutParams. Nothing moves until
            // a layout pass applies them.
            requestLayout();
        }
    }

    /**
     * Animates the drawables from the positions of their source views to the
     * target rects. After four times the duration the view auto-removes itself.
     *
     * @param ctx the context
     * @param drawables the drawables to animate
     * @param scaleType the scale type of the image views
     * @param fromViews the source views, one per drawable
     * @param toRects the target rects on screen, one per drawable
     * @param duration the duration of the animation in milliseconds
     * @param interpolator the interpolator, or null for the default one
     * @return the ID of the animation for cancelling it
     */
    public static final int animate(Context ctx, List<Drawable> drawables, ImageView.ScaleType scaleType,
            List<View> fromViews, List<Rect> toRects, long duration, Interpolator interpolator) {

        // The overlay is already in the window when the ID is returned.
        return new WindowLevelMultipleImagesAnimation(ctx, drawables, scaleType, fromViews, toRects,
                duration, interpolator).mId;
    }

    /**
     * Cancels an animation with the given ID.
     *
     * @param id the ID returned by {@link #animate}
     */
    public final static void cancelAnimation(int id) {
        // Once an animation has removed itself its ID is gone from the map, so cancelling it does
        // nothing.
        final WindowLevelMultipleImagesAnimation a = ANIMATING_MAP.get(id);
        if (a != null) {
            // Removal is routed through the handler so it runs on the animation's thread and
            // passes the stopped guard.
            a.mHandler.sendEmptyMessage(MSG_REMOVE);
        }
    }

    /**
     * Returns screen coordinates, the same space as the start rects. The target must already be
     * laid out, or its width and height are 0.
     */
    public final static Rect viewToWindowRect(View target) {
        final int[] targetCoors = new int[2];
        target.getLocationOnScreen(targetCoors);
        final int targetWidth = target.getWidth();
        final int targetHeight = target.getHeight();
        return new Rect(targetCoors[0], targetCoors[1], (targetCoors[0] + targetWidth),
                (targetCoors[1] + targetHeight));
    }

    public final static void setOnAnimationEndedListener(int id, OnAnimationEndedListener endedListener) {
        // A listener can only be attached while the animation is registered. Set from the same
        // thread right after animate, it is in place before any queued removal runs.
        final WindowLevelMultipleImagesAnimation a = ANIMATING_MAP.get(id);
        if (a != null) {
            synchronized (a) {
                a.mAnimationEndedListener = endedListener;
            }
        }
    }
}
