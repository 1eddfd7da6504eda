/*
 * Draws a clock face as a stroked circle with a minute hand and an hour hand, all with one shared
 * paint. setTime turns a timestamp into minutes since midnight, and draw turns that count into
 * hand angles. setColor and setAlpha both change that same paint.
 */
package com.renvato.app.widget.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.Calendar;

public class ClockDrawable extends Drawable {

    private static final float MINUTE_LENGHT = 0.9f;
    private static final float HOUR_LENGHT = 0.5f;

    private float mSize = 10f;
    private float mMid;
    private float mRadius;
    private Paint mPaint;
    private float mThickness;

    /** The time in minutes since midnight */
    private int mMinutesSinceMidnight;

    public ClockDrawable(float size, float thickness) {
        mSize = size;
        mThickness = thickness;
        mMid = size / 2f;
        // The radius is pulled in by half the stroke so the ring stays inside the size: size 20
        // and thickness 2 give mMid 10 and radius 9, so the outer stroke edge lands at 10.
        mRadius = (mSize - mThickness) / 2f;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mThickness);
    }

    public void setTime(long timestamp) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        // This reads the hour and minute in the Calendar's default time zone, so 14:35 gives 14 ×
        // 60 + 35 = 875.
        mMinutesSinceMidnight = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);

        invalidateSelf();
    }

    public void setColor(int color) {
        // A color carries its own alpha, so this replaces any alpha set earlier by setAlpha.
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(mSize);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(mSize);
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.save();
        // Only the bounds origin moves the drawing. The clock is always drawn at its fixed size,
        // whatever the width and height of the bounds.
        canvas.translate(getBounds().left, getBounds().top);

        canvas.drawCircle(mMid, mMid, mRadius, mPaint);

        // minute
        double endX = mMid
                + Math.cos(-Math.PI / 2 + (((mMinutesSinceMidnight % 60) / 60.0) * (2 * Math.PI)))
                * ((mMid * MINUTE_LENGHT) - mThickness);
        // The -π/2 offset puts zero at twelve o'clock, since screen y grows downward. At 15
        // minutes past, the angle is 0, so the hand points to three o'clock.
        double endY = mMid
                + Math.sin(-Math.PI / 2 + (((mMinutesSinceMidnight % 60) / 60.0) * (2 * Math.PI)))
                * ((mMid * MINUTE_LENGHT) - mThickness);
        canvas.drawLine(mMid, mMid, (float)endX, (float)endY, mPaint);

        // hour
        endX = mMid
                + Math.cos(-Math.PI / 2 + (((mMinutesSinceMidnight / 60.0) / 12.0) * (2 * Math.PI)))
                * (mMid * HOUR_LENGHT);
        // The hour hand turns once per 12 hours, and values past 12 wrap because cos and sin are
        // periodic. At 18:00 (1080 minutes), 1080 / 60 / 12 gives 1.5 turns, so the hand points
        // straight down.
        endY = mMid
                + Math.sin(-Math.PI / 2 + (((mMinutesSinceMidnight / 60.0) / 12.0) * (2 * Math.PI)))
                * (mMid * HOUR_LENGHT);
        canvas.drawLine(mMid, mMid, (float)endX, (float)endY, mPaint);

        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return mPaint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

}
