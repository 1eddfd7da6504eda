package com.renvato.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvato.R;

/**
 * Behaves like a <code>{@link android.widget.ImageView}</code> but provides a proper solution for the foreground element.
 *
 */
public class ForeGroundImageView extends ImageView {
    private Drawable mForeGround;
    /**
     * Starts true so the first draw that has a foreground sets its bounds.
     */
    private boolean mForegroundBoundsChanged = true;
    private final Rect mSelfBounds = new Rect();
    private int mBgPlaceholder;
    private int mBgBorder;

    public ForeGroundImageView(Context context) {
        super(context);
    }

    public ForeGroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttrs(attrs);
    }

    public ForeGroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleAttrs(attrs);
    }

    /**
     * Reads the placeholder background, the border background and the foreground drawable of
     * R.styleable.ForeGroundImageView. A resource id of 0 means none, so the background is left
     * as it is. The super constructor has already set any image from the layout, so once both ids
     * are known that image is set again to get the background that fits it.
     */
    private void handleAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ForeGroundImageView);
        mForeGround = a.getDrawable(R.styleable.ForeGroundImageView_imgFg);
        mBgPlaceholder = a.getResourceId(R.styleable.ForeGroundImageView_bg_placeholder, 0);
        if (mBgPlaceholder != 0) {
            setBackgroundResource(mBgPlaceholder);
        }
        mBgBorder = a.getResourceId(R.styleable.ForeGroundImageView_bg_border_only, 0);
        setImageDrawable(getDrawable());
        a.recycle();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        // The border background applies only when the image has a positive intrinsic width. A null
        // drawable or one without an intrinsic size (width -1) gets the placeholder back.
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
            if (mBgBorder != 0) {
                setBackgroundResource(mBgBorder);
            }
        } else {
            if (mBgPlaceholder != 0) {
                setBackgroundResource(mBgPlaceholder);
            }
        }
    }

    /**
     * Replaces the foreground drawable of this view and redraws it.
     * 
     * @param foreground The foreground {@link Drawable}, or null if no foreground should be displayed.
     */
    public void setForeGroundDrawable(final Drawable foreground) {
        mForeGround = foreground;
        mForegroundBoundsChanged = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mForegroundBoundsChanged = true;
    }

    @SuppressLint("NewApi")
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForeGround != null) {
            mForeGround.jumpToCurrentState();
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passes the view's state to the foreground so state-dependent foregrounds follow presses
        // and focus, and redraws the view when the foreground's look changes.
        if ((mForeGround != null) && mForeGround.isStateful() && mForeGround.setState(getDrawableState())) {
            invalidate();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Layout and size changes only mark the bounds as stale. The next draw recomputes them.
        super.onLayout(changed, left, top, right, bottom);
        mForegroundBoundsChanged = true;
    }

    @Override
    public void draw(final Canvas canvas) {
        // Drawn after super so the foreground sits above the background and the image.
        super.draw(canvas);
        if (mForeGround != null) {
            if (mForegroundBoundsChanged) {
                mForegroundBoundsChanged = false;
                // The foreground covers the area inside the padding. For example, a 100x80 view
                // with padding 10 gives bounds (10, 10, 90, 70).
                mSelfBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                        - getPaddingBottom());
                mForeGround.setBounds(mSelfBounds);
            }
            mForeGround.draw(canvas);
        }
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
