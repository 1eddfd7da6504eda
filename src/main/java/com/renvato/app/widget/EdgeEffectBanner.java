package com.renvato.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.EdgeEffect;

/**
 * This class performs the graphical effect used at the edges of scrollable widgets when the user
 * scrolls beyond the content bounds in 2D space. EdgeEffect is stateful. Custom widgets using
 * EdgeEffect should create an instance for each edge that should show the effect, feed it input
 * data using the methods {@link #onAbsorb(int)}, {@link #onPull(float)}, and {@link #onRelease()},
 * and draw the effect using {@link #draw(Canvas)} in the widget's overridden
 * {@link View#draw(android.graphics.Canvas)} method. If {@link #draw(Canvas)} returns true
 * when called, the widget should schedule another {@link View#invalidate()} to ensure that
 * the effect continues to animate.
 */
public class EdgeEffectBanner extends EdgeEffect {
    private static final String TAG = "EdgeEffectEx";

    // Time it will take the effect to fully recede in ms
    private static final int RECEDE_TIME = 1000;

    // Time it will take before a pulled glow begins receding in ms
    private static final int PULL_TIME = 167;

    // Time it will take in ms for a pulled glow to decay to partial strength before release
    private static final int PULL_DECAY_TIME = 1000;

    // Minimum velocity to initiate an absorb
    private static final int MIN_VELOCITY = 100;

    private static final float EPSILON = 0.001f;

    private float mGlowAlpha;
    private float mGlowScaleY;

    private float mGlowAlphaStart;
    private float mGlowAlphaFinish;
    private float mGlowScaleYStart;
    private float mGlowScaleYFinish;
    private float mEdgeAlpha;
    private float mEdgeScaleY;
    private float mEdgeAlphaStart;
    private float mEdgeAlphaFinish;
    private float mEdgeScaleYStart;
    private float mEdgeScaleYFinish;

    // Current value of the drag distance. This is updated by calls to onPull.
    // Lets us chain multiple pull events.
    private float mPullDistance;

    private final Paint mBackgroundPaint;
    private final Drawable mEdge;
    private final Drawable mGlow;
    private Drawable mLogo;

    private long mStartTime;
    private float mDuration;

    private final Interpolator mInterpolator;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_ABSORB = 2;
    private static final int STATE_RECEDE = 3;
    private static final int STATE_PULL_DECAY = 4;

    // How much dragging should effect the height of the glow image.
    private static final int PULL_DISTANCE_GLOW_FACTOR = 7;
    private static final float PULL_DISTANCE_ALPHA_GLOW_FACTOR = 1.1f;

    private static final int VELOCITY_GLOW_FACTOR = 16;

    private int mWidth;
    private int mHeight;

    private int mState = STATE_IDLE;

    private static final float PULL_GLOW_BEGIN = 1.f;
    private final int MIN_WIDTH = 300;

    // Minimum alpha to start with when pulling past the edge
    private static final float PULL_EDGE_BEGIN = 0.6f;

    // Growth for edge scale. Linear.
    private static final int PULL_DISTANCE_EDGE_FACTOR = 7;

    // How much the effect should be scaled by velocity on absorb.
    private static final int VELOCITY_EDGE_FACTOR = 8;

    private static final float HELD_EDGE_ALPHA = .7f;
    private static final float HELD_GLOW_ALPHA = .5f;

    private static final float HELD_EDGE_SCALE_Y = .5f;
    private static final float HELD_GLOW_SCALE_Y = .5f;
    private static final float MAX_GLOW_HEIGHT = 4.f;

    private static final float MAX_ALPHA = 1.f;

    private final int mMinWidth;

    public EdgeEffectBanner(Context context, Drawable edge, Drawable glow) {
        super(context);
        final Resources res = context.getResources();
        mEdge = edge;
        mGlow = glow;
        // 300 dp in pixels, rounded, so density 2.0 gives 600 px. Narrower views still draw the
        // effect this wide.
        mMinWidth = (int) (MIN_WIDTH * res.getDisplayMetrics().density + 0.5f);

        mInterpolator = new DecelerateInterpolator();
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.TRANSPARENT);
    }
    
    public EdgeEffectBanner(Context context, Drawable edge, Drawable glow, Drawable logo) {
        super(context);
        final Resources res = context.getResources();
        mEdge = edge;
        mGlow = glow;
        mLogo = logo;
        mMinWidth = (int) (MIN_WIDTH * res.getDisplayMetrics().density + 0.5f);

        mInterpolator = new DecelerateInterpolator();
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.TRANSPARENT);
    }

    public Drawable getEdgeDrawable() {
        return mEdge;
    }

    public Drawable getGlowDrawable() {
        return mGlow;
    }
    
    public Drawable getLogoDrawable() {
        return mLogo;
    }

    @Override
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean isFinished() {
        return mState == STATE_IDLE;
    }

    @Override
    public void finish() {
        // Stops at once. Values are left as they are, and the next draw returns false.
        mState = STATE_IDLE;
    }

    @Override
    public void onPull(float deltaDistance) {
        long now = AnimationUtils.currentAnimationTimeMillis();

        // Ignore pulls while the pull decay is still running.
        if (mState == STATE_PULL_DECAY && (now - mStartTime < mDuration)) {
            return;
        }

        // A pull starting from any other state restarts the glow scale at 1 before this delta is
        // added.
        if (mState != STATE_PULL) {
            mGlowScaleY = PULL_GLOW_BEGIN;
        }

        mState = STATE_PULL;

        mStartTime = now;
        mDuration = PULL_TIME;

        // Deltas accumulate, so several onPull calls act as one drag. onRelease resets the sum to
        // 0.
        mPullDistance += deltaDistance;

        final float absDelta = Math.abs(mPullDistance);

        // Edge alpha follows the total drag, held within [0.6, 1]. Edge scale is 7 times the
        // total, held within [0.5, 1]. A total of 0.1 gives alpha 0.6 and scale 0.7.
        mEdgeAlpha = mEdgeAlphaStart = Math.max(PULL_EDGE_BEGIN, Math.min(absDelta, MAX_ALPHA));

        mEdgeScaleY = mEdgeScaleYStart = Math.max(HELD_EDGE_SCALE_Y,
                Math.min(absDelta * PULL_DISTANCE_EDGE_FACTOR, 1.f));

        // Glow alpha grows by each delta rather than by the total, at 1.1 times its size, up to 1.
        mGlowAlpha = mGlowAlphaStart = Math.min(MAX_ALPHA,
                mGlowAlpha + (Math.abs(deltaDistance) * PULL_DISTANCE_ALPHA_GLOW_FACTOR));

        float glowChange = Math.abs(deltaDistance);
        // A positive delta while the total is negative shrinks the glow instead of growing it.
        if (deltaDistance > 0 && mPullDistance < 0) {
            glowChange = -glowChange;
        }
        if (mPullDistance == 0) {
            mGlowScaleY = 0;
        }

        // Do not allow glow to get larger than MAX_GLOW_HEIGHT.
        mGlowScaleY = mGlowScaleYStart = Math.min(MAX_GLOW_HEIGHT,
                Math.max(0, mGlowScaleY + glowChange * PULL_DISTANCE_GLOW_FACTOR));

        // Finish equals start, so update holds these values steady until PULL_TIME elapses and the
        // decay begins.
        mEdgeAlphaFinish = mEdgeAlpha;
        mEdgeScaleYFinish = mEdgeScaleY;
        mGlowAlphaFinish = mGlowAlpha;
        mGlowScaleYFinish = mGlowScaleY;
    }

    @Override
    public void onRelease() {
        mPullDistance = 0;

        // Only pull phases recede here. A release during absorb or recede leaves that animation
        // running.
        if (mState != STATE_PULL && mState != STATE_PULL_DECAY) {
            return;
        }

        mState = STATE_RECEDE;
        mEdgeAlphaStart = mEdgeAlpha;
        mEdgeScaleYStart = mEdgeScaleY;
        mGlowAlphaStart = mGlowAlpha;
        mGlowScaleYStart = mGlowScaleY;

        mEdgeAlphaFinish = 0.f;
        mEdgeScaleYFinish = 0.f;
        mGlowAlphaFinish = 0.f;
        mGlowScaleYFinish = 0.f;

        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mDuration = RECEDE_TIME;
    }

    @Override
    public void onAbsorb(int velocity) {
        // Velocity / 100 below is integer division. At 1000 the glow scale finish is 0.025 +
        // 10*1000*0.00015 = 1.525, capped at 1.75. Glow alpha finish rises above the 0.5 start
        // only past a velocity of 3125 and reaches 1 at 6250.
        mState = STATE_ABSORB;
        // Speed is taken as at least 100 whatever the sign, so velocity*8 always exceeds 1, and
        // both edge finish values clamp to 1.
        velocity = Math.max(MIN_VELOCITY, Math.abs(velocity));

        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        // Duration in ms: a velocity of 1000 gives 0.1 + 30 = 30.1 ms.
        mDuration = 0.1f + (velocity * 0.03f);

        mGlowAlphaStart = .5f;
        mGlowScaleYStart = 0.f;

        mEdgeAlphaStart = 0.f;
        mEdgeScaleYStart = 0.f;
        mEdgeScaleY = 0.f;

        // Factor the velocity by 8.
        mEdgeAlphaFinish = Math.max(0, Math.min(velocity * VELOCITY_EDGE_FACTOR, 1));
        // Edge should never get larger than the size of its asset.
        mEdgeScaleYFinish = Math.max(HELD_EDGE_SCALE_Y, Math.min(velocity * VELOCITY_EDGE_FACTOR,
                1.f));

        // Growth for the size of the glow should be quadratic to properly
        // respond
        // to a user's scrolling speed. The faster the scrolling speed, the more
        // intense the effect should be for both the size and the saturation.
        mGlowScaleYFinish = Math.min(0.025f + (velocity / 100 * velocity * 0.00015f), 1.75f);
        // Alpha should change for the glow as well as size.
        mGlowAlphaFinish = Math.max(
                mGlowAlphaStart,
                Math.min(velocity * VELOCITY_GLOW_FACTOR * .00001f,
                        MAX_ALPHA));
    }

    @Override
    public boolean draw(Canvas canvas) {
        // Advances every value to the current time before anything is drawn.
        update();

        final int edgeHeight = mEdge.getIntrinsicHeight();
        final int edgeWidth = mEdge.getIntrinsicWidth();
        final int glowHeight = mGlow.getIntrinsicHeight();
        final int glowWidth = mGlow.getIntrinsicWidth();
        final int logoHeight = mLogo != null ? mLogo.getIntrinsicHeight() : 0;
        final int logoWidth = mLogo != null ? mLogo.getIntrinsicWidth() : 0;

        mGlow.setAlpha((int) (Math.max(0, Math.min(mGlowAlpha, 1)) * 255));
        // Glow height follows the drawable's aspect ratio. A glow 200 wide and 100 high at scale 1
        // gives 1*100*100/200*0.6 = 30, capped at 4 times the intrinsic height.
        float glowBottom = mGlowScaleY * glowHeight * glowHeight / glowWidth * 0.6f;
        final int glowHeightLimited = (int) Math
                .min(glowBottom, glowHeight * MAX_GLOW_HEIGHT);
        if (mWidth < mMinWidth) {
            // Widens the drawable to mMinWidth, centred and overhanging both sides. An mWidth of
            // 200 with an mMinWidth of 300 gives bounds -50 to 250.
            final int gLeft = (mWidth - mMinWidth) / 2;
            final int gRight = mWidth - gLeft;
            mGlow.setBounds(gLeft, 0, gRight, glowHeightLimited);
        } else {
            mGlow.setBounds(0, 0, mWidth, glowHeightLimited);
        }
        mGlow.draw(canvas);

        if (mLogo != null && mGlowAlpha > 0) {
            // Logo fade and slide run at 1.5 times the glow alpha, so the logo is fully shown once
            // glow alpha reaches 2/3.
            int logoAlpha = (int) (Math.max(0, Math.min(mGlowAlpha * 1.5f, 1)) * 255);
            mBackgroundPaint.setAlpha((int) (logoAlpha * 0.8f));
            // Slide the logo in from above as the glow grows
            float logoBottom = Math.max(0, Math.min(mGlowAlpha * 1.5f, 1)) * logoHeight;
            // Shifts the logo up by its hidden part. A logoHeight of 50 at glow alpha 0.4 gives
            // logoBottom 30 and a shift of -20.
            float t = logoBottom - logoHeight;
            canvas.save();
            canvas.translate(0, t);
            // Draw the background color
            canvas.drawRect(0, 0, mWidth, logoHeight, mBackgroundPaint);
            // Draw the logo
            float l = (float) (mWidth - logoWidth) / 2;
            // Centres the logo horizontally at its intrinsic width.
            float r = (float) (mWidth + logoWidth) / 2;
            mLogo.setBounds((int) l, 0, (int) r, logoHeight);
            mLogo.draw(canvas);
            canvas.restore();
        }

        int edgeBottom = (int) (edgeHeight * mEdgeScaleY);
        mEdge.setAlpha((int) (Math.max(0, Math.min(mEdgeAlpha, 1)) * 255));
        if (mWidth < mMinWidth) {
            final int eLeft = (mWidth - mMinWidth) / 2;
            final int eRight = mWidth - eLeft;
            mEdge.setBounds(eLeft, 0, eRight, edgeBottom);
        } else {
            mEdge.setBounds(0, 0, mWidth, edgeBottom);
        }
        mEdge.draw(canvas);

        // Returns true until IDLE, so the caller keeps invalidating while any phase runs.
        return mState != STATE_IDLE;
    }

    private void update() {
        final long time = AnimationUtils.currentAnimationTimeMillis();
        // mDuration is a float, so this is floating-point division, and the clamp holds t at 1
        // past the end. At 400 ms into a 1000 ms phase, t is 0.4, and DecelerateInterpolator's
        // default 1-(1-t)^2 gives interp 0.64.
        final float t = Math.min((time - mStartTime) / mDuration, 1.f);

        final float interp = mInterpolator.getInterpolation(t);

        mEdgeAlpha = mEdgeAlphaStart + (mEdgeAlphaFinish - mEdgeAlphaStart) * interp;
        mEdgeScaleY = mEdgeScaleYStart + (mEdgeScaleYFinish - mEdgeScaleYStart) * interp;
        mGlowAlpha = mGlowAlphaStart + (mGlowAlphaFinish - mGlowAlphaStart) * interp;
        mGlowScaleY = mGlowScaleYStart + (mGlowScaleYFinish - mGlowScaleYStart) * interp;

        // Transitions fire once a phase's time is up. ABSORB and PULL start a fade of all four
        // values to 0 from where they stand, PULL_DECAY moves to RECEDE, and RECEDE moves to IDLE.
        if (t >= 1.f - EPSILON) {


            switch (mState) {
                case STATE_ABSORB:
                    mState = STATE_RECEDE;
                    mStartTime = AnimationUtils.currentAnimationTimeMillis();
                    mDuration = RECEDE_TIME;

                    mEdgeAlphaStart = mEdgeAlpha;
                    mEdgeScaleYStart = mEdgeScaleY;
                    mGlowAlphaStart = mGlowAlpha;
                    mGlowScaleYStart = mGlowScaleY;

                    // After absorb, the glow and edge should fade to nothing.
                    mEdgeAlphaFinish = 0.f;
                    mEdgeScaleYFinish = 0.f;
                    mGlowAlphaFinish = 0.f;
                    mGlowScaleYFinish = 0.f;
                    break;
                case STATE_PULL:
                    mState = STATE_PULL_DECAY;
                    mStartTime = AnimationUtils.currentAnimationTimeMillis();
                    mDuration = PULL_DECAY_TIME;

                    mEdgeAlphaStart = mEdgeAlpha;
                    mEdgeScaleYStart = mEdgeScaleY;
                    mGlowAlphaStart = mGlowAlpha;
                    mGlowScaleYStart = mGlowScaleY;

                    // After pull, the glow and edge should fade to nothing.
                    mEdgeAlphaFinish = 0.f;
                    mEdgeScaleYFinish = 0.f;
                    mGlowAlphaFinish = 0.f;
                    mGlowScaleYFinish = 0.f;
                    break;
                case STATE_PULL_DECAY:
                    final float p = mGlowScaleYFinish == 0? Float.MAX_VALUE : (1.f / (mGlowScaleYFinish * mGlowScaleYFinish));
                    mEdgeScaleY = mEdgeScaleYStart + (mEdgeScaleYFinish - mEdgeScaleYStart) * interp * p;
                    // The clock is not restarted, so t is already at the end, and the next update
                    // ends in IDLE.
                    mState = STATE_RECEDE;
                    break;
                case STATE_RECEDE:
                    mState = STATE_IDLE;
                    break;
            }
        }
    }
}
