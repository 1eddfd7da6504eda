/*
 * A ViewPager that pulls single-pointer touch x positions back into the page area before both
 * interception and touch handling. It can drop one ACTION_UP on request and swallows exceptions
 * thrown by the pager's own touch handling.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RedBullViewPager extends ViewPager {

    private static final String TAG = RedBullViewPager.class.getSimpleName();
    private boolean mIgnoreNextUpEvent;

    public RedBullViewPager(Context context) {
        super(context);
    }

    public RedBullViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        adjustMotionEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    private void adjustMotionEvent(MotionEvent ev) {
        // Events with several pointers are left untouched.
        if (ev.getPointerCount() <= 1) {
            // An x position past width + page margin is moved 2 px inside that edge, and one below
            // the margin is moved to margin + 2.
            if (ev.getX() > getWidth() + getPageMargin()) {
                ev.setLocation(getWidth() + getPageMargin() - 2, ev.getY());
            } else if (ev.getX() < getPageMargin()) {
                ev.setLocation(getPageMargin() + 2, ev.getY());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        adjustMotionEvent(ev);
        boolean result = true;
        // The flag is cleared only by the next ACTION_UP; other events pass through normally while
        // it is set.
        if (mIgnoreNextUpEvent && ev.getAction() == MotionEvent.ACTION_UP) {
            mIgnoreNextUpEvent = false;
            return result;
        } else {
            try {
                return super.onTouchEvent(ev);
            } catch (Exception e) {
                // exceptions from the framework are ignored
            }
        }
        // When the superclass throws, the event is still reported as consumed.
        return result;
    }

    public void ignoreNextUpEvent() {
        mIgnoreNextUpEvent = true;
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
