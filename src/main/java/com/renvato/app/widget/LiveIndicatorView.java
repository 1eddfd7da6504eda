/*
 * Draws a pulsing live marker: a filled dot of fixed size plus a ring that grows from the centre
 * to the view edge while fading, repeating every mDuration ms. Colour, stroke width and duration
 * come from layout attributes, and onDraw schedules its own next frame, so the pulse runs as long
 * as the view is drawn.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.renvato.R;

public class LiveIndicatorView extends View {

    private static final float CIRCLE_RELATIVE_RADIUS = 0.2f;
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    private static final int FRAMES_PER_SECOND = 36;

    private Paint mBasePaint, mStrokePaint;
    private int mDuration;

    public LiveIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LiveIndicatorView, 0, 0);
            // The duration must be positive; a layout that sets none gets one cycle a second.
            mDuration = a.getInt(R.styleable.LiveIndicatorView_duration, 1000);
            // Opaque white by default; the same colour fills the dot and strokes the ring.
            int color = a.getColor(R.styleable.LiveIndicatorView_color, 0xffffffff);

            mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBasePaint.setColor(color);

            mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mStrokePaint.setColor(color);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            // 4 px when the layout gives no stroke width.
            mStrokePaint.setStrokeWidth(a.getDimension(R.styleable.LiveIndicatorView_strokeWidth, 4));

            a.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long time = SystemClock.elapsedRealtime();
        // Position in the current cycle, in [0, 1); with 1000 ms, uptime 1250 ms gives 0.25.
        float progress = (float) (time % mDuration) / mDuration;
        progress = INTERPOLATOR.getInterpolation(progress);

        // Dot radius is a fifth of the width; centre coordinates use integer halves.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() * CIRCLE_RELATIVE_RADIUS, mBasePaint);

        // The ring stays opaque until progress 0.375, where 1.6 * 0.625 = 1, then fades to 0; at
        // 0.5 alpha is 0.8 * 255 = 204.
        mStrokePaint.setAlpha(Math.round(Math.min(1f, 1.6f * (1f - progress)) * 255f));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() * progress / 2f, mStrokePaint);

        // 1000 / 36 in integer math asks for a redraw about every 27 ms.
        postInvalidateDelayed(1000 / FRAMES_PER_SECOND);

    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
