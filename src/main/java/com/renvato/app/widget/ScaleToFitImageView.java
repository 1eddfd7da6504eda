/*
 * An image view that stretches its drawable to the measured width and sets its height to keep the
 * drawable's aspect ratio. update() runs after each new drawable and after each measure pass,
 * writing that height into the layout params, the minimum height and the measured dimension.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScaleToFitImageView extends ImageView {
    public ScaleToFitImageView(Context context) {
        super(context);
    }

    public ScaleToFitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleToFitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update();
    }

    private void update() {
        ViewGroup.LayoutParams layout = getLayoutParams();
        Drawable drawable = getDrawable();
        if (layout != null && drawable != null) {
            setScaleType(ScaleType.FIT_XY);
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            // Example: a 200x100 drawable gives 0.5, so a measured width of 600 yields a height of
            // 300.
            float multiplier = (float) intrinsicHeight / (intrinsicWidth * 1f); // height divided by width
            // Before the first measure this is 0, so the computed height is 0 until onMeasure
            // calls update again.
            int initialMeasuredWidth = getMeasuredWidth(); // take the measured width of the view
            int heightToSet = (int) (initialMeasuredWidth * multiplier);
            layout.height = heightToSet;
            setMinimumHeight(heightToSet);
            // A larger measured height from super is kept.
            setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(), heightToSet)); // explicitly set height in the measurements
            // Setting the params requests a new layout, which measures again and runs update once
            // more.
            setLayoutParams(layout);
            invalidate();
        }
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Adds 200 px to the minimum height that super suggests.
        return super.getSuggestedMinimumHeight() + 200;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        update();
    }

    public void resolveRtlPropertiesIfNeeded_2() {}
}
