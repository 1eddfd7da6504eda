/*
 * Shows a day/month label with a clock icon drawn to its left. Each constructor builds the clock
 * through init, and setTime then updates the label and the clock together from one millisecond
 * timestamp.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvato.R;
import com.renvato.app.widget.drawable.ClockDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.evrato.widget.BetterTextView;

/**
 * @category widget
 */
public class TimeLineIndicator extends BetterTextView {

    /**
     * Gives two-digit day then month, for example 05/03 for 5 March, in the default locale and
     * time zone.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");

    private ClockDrawable mClock;

    public TimeLineIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TimeLineIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeLineIndicator(Context context) {
        super(context);
        init(context);
    }

    /**
     * Initialization per constructors
     *
     * @param context The context
     */
    public void init(Context context){
        // getDimension returns pixels already scaled for the screen density, so the clock is built
        // in pixels.
        float size = context.getResources().getDimension(R.dimen.timeline_indicator_clock_size);
        float stroke = context.getResources().getDimension(R.dimen.timeline_indicator_clock_stroke_width);
        mClock = new ClockDrawable(size, stroke);
        // Intrinsic bounds draw the clock at its own size on the left of the text; setTime relies
        // on this having run.
        setCompoundDrawablesWithIntrinsicBounds(mClock, null, null, null);
    }

    /**
     * Set the time of this indicator
     * @param timeMillis
     */
    public void setTime(long timeMillis){
        setText(sdf.format(new Date(timeMillis)));
        // Label and clock take the same timestamp, so both show the same moment.
        mClock.setTime(timeMillis);
    }
}
