package com.renvato.app.widget.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.evrato.util.LogUtil;

/**
 * Utility class to simulate touch interaction on a view based on animations. This makes it easier
 * to simulate manual scrolling/swiping. 
 *
 */
public final class TouchSim {

    /**
     * Target view, step list and main-thread handler are fixed for the instance's life. The start
     * position only seeds mEventBeginPositionX/Y before the first step.
     */
    private final View mTarget;
    private final Iterator<TouchSimEvent> mIterator;
    private final Handler mHandler;

    private TouchSimEvent mCurrentEvent;
    private long mEventBeginMillis;
    private long mEventDownMillis;
    private long mEventEndMillis;
    private float mEventBeginPositionX;
    private float mEventBeginPositionY;
    private float mEventEndPositionX;
    private float mEventEndPositionY;
    private boolean mCanceled = false;

    /**
     * Reposts itself with no delay, so one step update runs per main-loop turn until update()
     * returns false.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(update()) {
                mHandler.post(this);
            }
        }
    };

    /**
     * Playback starts as soon as the instance is built. The start point is the base that the first
     * step's offset is added to.
     */
    private TouchSim(View target, List<TouchSimEvent> events, float startPosX, float startPosY) {
        mEventBeginPositionX = startPosX;
        mEventBeginPositionY = startPosY;
        mTarget = target;
        mIterator = events.iterator();
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(mRunnable);
    }

    /**
     * Advances through the step list by wall time and dispatches the matching MotionEvents.
     * Returns false once the list is exhausted or cancellation was seen. Only one step can be
     * entered per call, however late the call is.
     */
    private boolean update() {
        long now = SystemClock.uptimeMillis();
        boolean newEvent;
        TouchSimEventType prevEventType;

        if(mCurrentEvent == null) {
            mCurrentEvent = mIterator.hasNext() ? mIterator.next() : null;
            if(mCurrentEvent == null) {
                return false;
            } else {
                prevEventType = null;
                newEvent = true;
                mEventBeginMillis = now;
                // The first step is timed from the moment it is picked up, not from when the
                // instance was built.
                mEventEndMillis = now + mCurrentEvent.mDurationMillis;
                mEventEndPositionX = mEventBeginPositionX + mCurrentEvent.mOffsetX;
                mEventEndPositionY = mEventBeginPositionY + mCurrentEvent.mOffsetY;
            }
        }
        // check if event should change
        else if(now > mEventEndMillis) {
            // The next step begins at the previous step's end, not at now, so lag between calls
            // does not add up. Example: previous end 1000, now 1016, duration 200 gives begin 1000
            // and end 1200.
            long prevEndMillis = mEventEndMillis;
            prevEventType = mCurrentEvent.mEventType;
            mCurrentEvent = mIterator.hasNext() ? mIterator.next() : null;
            if(mCurrentEvent == null) {
                return false;
            } else {
                newEvent = true;
                mEventBeginMillis = prevEndMillis;
                mEventEndMillis = prevEndMillis + mCurrentEvent.mDurationMillis;
                // Offsets add onto the previous step's end position. Example: start (100,100),
                // then steps of +50 and +20 in x, end at x 150 and then x 170.
                mEventBeginPositionX = mEventEndPositionX;
                mEventBeginPositionY = mEventEndPositionY;
                mEventEndPositionX = mEventBeginPositionX + mCurrentEvent.mOffsetX;
                mEventEndPositionY = mEventBeginPositionY + mCurrentEvent.mOffsetY;
            }
        }
        // continue
        else {
            newEvent = false;
            prevEventType = mCurrentEvent.mEventType;
        }

        // get current type
        TouchSimEventType eventType;
        // Once the flag is set, the step is reported as a new CANCEL whatever its own type, and
        // update() returns false so nothing is reposted.
        if(mCanceled) {
            eventType = TouchSimEventType.CANCEL;
            newEvent = true;
        } else {
            eventType = mCurrentEvent.mEventType;
        }

        // calculate alpha (0.0 - 1.0)
        float timeAlpha;
        // A zero-duration step, or one whose end has passed, jumps straight to 1, which also
        // avoids dividing by zero. Example: begin 1000, end 1200, now 1050 gives 0.25.
        if(now < mEventEndMillis && mEventEndMillis > mEventBeginMillis) {
            timeAlpha = (float) (now - mEventBeginMillis) / (float)(mEventEndMillis - mEventBeginMillis);
        } else {
            timeAlpha = 1;
        }

        // apply interpolation
        if(mCurrentEvent.mInterpolator != null) {
            timeAlpha = mCurrentEvent.mInterpolator.getInterpolation(timeAlpha);
        }

        // calculate position based on time offset
        float curPosX = mEventBeginPositionX + (mEventEndPositionX - mEventBeginPositionX) * timeAlpha;
        float curPosY = mEventBeginPositionY + (mEventEndPositionY - mEventBeginPositionY) * timeAlpha;
        // The event time is clamped to the step end, so a late call never stamps a time past the
        // step.
        long curMillis = mEventEndMillis < now ? mEventEndMillis : now;

        // dispatch event change
        if(newEvent && (TouchSimEventType.MOVE.equals(prevEventType) || TouchSimEventType.DOWN.equals(prevEventType))) {
            mTarget.dispatchTouchEvent(MotionEvent.obtain(mEventDownMillis, mEventBeginMillis, MotionEvent.ACTION_MOVE, mEventBeginPositionX, mEventBeginPositionY, 0));
            LogUtil.i("SwipeSim", "MOVE FINAL [ "+mEventBeginPositionX+" | "+mEventBeginPositionY+" ] ");
        }

        // handle event
        switch(eventType) {
            // DOWN falls through to MOVE on purpose. The press is sent at the begin position, then
            // the same call starts moving toward the step's offset. Its time becomes the down time
            // for all later events.
            case DOWN:
                if(newEvent) {
                    mEventDownMillis = mEventBeginMillis;
                    mTarget.dispatchTouchEvent(MotionEvent.obtain(mEventDownMillis, mEventBeginMillis, MotionEvent.ACTION_DOWN, mEventBeginPositionX, mEventBeginPositionY, 0));
                }
            case MOVE:
                mTarget.dispatchTouchEvent(MotionEvent.obtain(mEventDownMillis, curMillis, MotionEvent.ACTION_MOVE, curPosX, curPosY, 0));
                break;
            case UP:
            case CANCEL:
                // UP and CANCEL are sent only once, at the step's begin position. During the rest
                // of the step nothing is dispatched while the position still advances. PAUSE has
                // no case, so it sends nothing.
                if(newEvent) {
                    mTarget.dispatchTouchEvent(MotionEvent.obtain(mEventDownMillis, mEventBeginMillis, TouchSimEventType.UP.equals(eventType) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL, mEventBeginPositionX, mEventBeginPositionY, 0));
                }
                break;
        }

        if(newEvent) {
            LogUtil.i("SwipeSim", eventType.name()+" [ "+curPosX+" | "+curPosY+" ] ");
        } else {
            LogUtil.v("SwipeSim", eventType.name()+" [ "+curPosX+" | "+curPosY+" ] @ "+String.format("%.2f", timeAlpha));
        }

        return !mCanceled;
    }

    /**
     * Sets the flag and drops all queued steps, then queues one last update, which sends the
     * CANCEL to the view.
     */
    public void cancel() {
        mCanceled = true;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(mRunnable);
    }

    /**
     * Event types
     * 
     *
     */
    public enum TouchSimEventType {
        /** An event with the type DOWN starts a swipe */
        DOWN,
        /** An event with the type UP ends a swipe */
        UP,
        /** An event with the type MOVE evolutes a swipe */
        MOVE,
        /** An event with the type PAUSE stops a swipe at the current position for the given time */
        PAUSE,
        /** An event with the type CANCEL cancels a swipe */
        CANCEL,
    }


    /**
     * Simple data holder class for information on a (planned) touch event.
     * 
     *
     */
    private static final class TouchSimEvent {
        /** see {@link TouchSimEventType} for more information on supported event types */
        private final TouchSimEventType mEventType;
        /** This defines the x position offset the touch event should have relative to the starting point on the view */
        private final float mOffsetX;
        /** This defines the y position offset the touch event should have relative to the starting point on the view */
        private final float mOffsetY;
        /** The duration of the event until the next event has start */
        private final long mDurationMillis;
        /** Defines the {@link Interpolator} that should be used on the swipe from the event before */
        private final Interpolator mInterpolator;


        /**
         * Creates a new {@link TouchSimEvent} with the given values
         * @param touchType see {@link TouchSimEventType}
         * @param moveByX x offset for the event relative to starting point of the whole touch sequence
         * @param moveByY y offset for the event relative to starting point of the whole touch sequence
         * @param durationMillis duration until the next event has started
         * @param interpolator the {@link Interpolator} used for this event, may be null
         */
        public TouchSimEvent(TouchSimEventType touchType, float moveByX, float moveByY, long durationMillis, Interpolator interpolator) {
            mEventType = touchType;
            mOffsetX = moveByX;
            mOffsetY = moveByY;
            mDurationMillis = durationMillis;
            mInterpolator = interpolator;
        }
    }

    /**
     * Builder class for created recipe steps for a {@link TouchSim} instance
     * 
     *
     */
    public static final class Builder {

        private boolean mDown;
        private List<TouchSimEvent> mEvents = Collections.synchronizedList(new ArrayList<TouchSimEvent>());
        private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();


        /**
         * Creates a new {@link Builder}
         */
        public Builder() {
            mDown = false;
        }

        /**
         * Call this to execute the recipe on the given view and get an {@link TouchSim} instance.
         * The center of the view will be used as starting point for the recipe.
         * @param target target view for the {@link TouchSim} instance
         * @return new {@link TouchSim} instance to execute the recipe
         */
        public TouchSim start(View target) {
            // Uses the current size, so before layout the width and height are 0 and the start
            // point is (0,0).
            return start(target, target.getWidth() / 2f, target.getHeight() / 2f);
        }

        /**
         * Call this to execute the recipe on the given view and get an {@link TouchSim} instance.
         * @param target target view for the {@link TouchSim} instance
         * @param startPointX
         * @param startPointY
         * @return new {@link TouchSim} instance to execute the recipe
         */
        public TouchSim start(View target, float startPointX, float startPointY) {
            // Copied so the running instance is unaffected by later builder calls, and the builder
            // can be started again.
            List<TouchSimEvent> events = new ArrayList<TouchSimEvent>(mEvents);
            // A press left open is closed with a zero-offset UP at the final position.
            if(mDown) {
                events.add(new TouchSimEvent(TouchSimEventType.UP, 0, 0, 0, null));
            }
            return new TouchSim(target, events, startPointX, startPointY);
        }

        /**
         * This adds a finger down event or an move event depending on if a down event already happend.
         * If no down event happend for this recipe, a down event will be added. If a down event
         * already happend, a move event will be added.
         * @param moveByX x position offset for the new finger position relative to starting position
         * @param moveByY y position offset for the new finger position relative to starting position
         * @param pauseBeforeMillis duration before this event should happen
         * @return the {@link Builder} object itself to allow chained calls
         */
        public Builder swipe(float moveByX, float moveByY, long pauseBeforeMillis) {
            return swipe(moveByX, moveByY, pauseBeforeMillis, mInterpolator);
        }

        /**
         * This adds a finger down event or an move event depending on if a down event already happend.
         * If no down event happend for this recipe, a down event will be added. If a down event
         * already happend, a move event will be added.
         * @param moveByX x position offset for the new finger position relative to starting position
         * @param moveByY y position offset for the new finger position relative to starting position
         * @param pauseBeforeMillis duration before this event should happen
         * @param interpolator interpolator for this event
         * @return the {@link Builder} object itself to allow chained calls
         */
        public Builder swipe(float moveByX, float moveByY, long pauseBeforeMillis, Interpolator interpolator) {
            if(!mDown) {
                // The first swipe presses at the current position, then travels the offset over
                // pauseBeforeMillis.
                mEvents.add(new TouchSimEvent(TouchSimEventType.DOWN, moveByX, moveByY, pauseBeforeMillis, interpolator));
                mDown = true;
            } else {
                mEvents.add(new TouchSimEvent(TouchSimEventType.MOVE, moveByX, moveByY, pauseBeforeMillis, interpolator));
            }
            return this;
        }

        /**
         * Add a pause for the given duration.
         * @param durationMillis duration before the next event should happen
         * @return the {@link Builder} object itself to allow chained calls
         */
        public Builder pause(long durationMillis) {
            mEvents.add(new TouchSimEvent(TouchSimEventType.PAUSE, 0, 0, durationMillis, null));
            return this;
        }

        /**
         * Releases a pressed finger (if a down event happend, else this is a NOOP).
         * @return the {@link Builder} object itself to allow chained calls
         */
        public Builder up() {
            if(mDown) {
                mEvents.add(new TouchSimEvent(TouchSimEventType.UP, 0, 0, 0, null));
                mDown = false;
            }
            return this;
        }

        /**
         * Cancels the touch of a pressed finger (if a down event happend, else this is a NOOP).
         * @return the {@link Builder} object itself to allow chained calls
         */
        public Builder cancel() {
            if(mDown) {
                mEvents.add(new TouchSimEvent(TouchSimEventType.CANCEL, 0, 0, 0, null));
                mDown = false;
            }
            return this;
        }

        /**
         * If a down event happend for this builder, this adds a finger up event that moves the
         * finger to the new position. If no down event happend, a move event will be added
         * without touching the screen.
         * @param moveByX x position offset for the new finger position relative to starting position
         * @param moveByY y position offset for the new finger position relative to starting position
         * @param pauseBeforeMillis duration before this event should happen
         * @return the {@link Builder} object itself to allow chained calls
         */
        public Builder move(float moveByX, float moveByY, long pauseBeforeMillis) {
            if(mDown) {
                // While pressed, this lifts the finger at the current position. The offset then
                // shifts the base for the next step without any touch events.
                mEvents.add(new TouchSimEvent(TouchSimEventType.UP, moveByX, moveByY, pauseBeforeMillis, null));
                mDown = false;
            } else {
                mEvents.add(new TouchSimEvent(TouchSimEventType.MOVE, moveByX, moveByY, pauseBeforeMillis, null));
            }
            return this;
        }

        /**
         * Affects only later swipe() calls. A null interpolator means linear progress, since
         * update() skips null.
         */
        public Builder setInterpolator(Interpolator interpolator) {
            mInterpolator = interpolator;
            return this;
        }

        public Interpolator getInterpolator() {
            return mInterpolator;
        }
    }

}
