/*
 * Sizes an ImageView between a base size and its full aspect-correct size, by an offset from 0 to
 * 1 that the paged list sets. In landscape the height comes from the parent's spec and the width
 * is interpolated; otherwise the width comes from the spec and the height is interpolated. The
 * aspect ratio comes from each drawable that is set, and the base sizes from XML attributes.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.renvato.R;

public class PagedPhotoImageView extends ImageView {


    private int mBaseHeight;
    private int mBaseWidth;
    private float mOffset;
    private float mAspectRatio;
    public int mOrientation;

    /**
     * Reads no attributes, so both base sizes stay 0.
     */
    public PagedPhotoImageView(Context context) {
        super(context);
    }

    public PagedPhotoImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.handleAttrs(attrs);
    }

    public PagedPhotoImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.handleAttrs(attrs);
    }

    private void handleAttrs(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PhotoListImageView);
        // Base sizes are in pixels and default to 0 when the attribute is absent.
        mBaseHeight = arr.getDimensionPixelSize(R.styleable.PhotoListImageView_baseHeight, 0);
        mBaseWidth = arr.getDimensionPixelSize(R.styleable.PhotoListImageView_baseWidth, 0);
        arr.recycle();
    }

    public void setOrientation(int orientation){
        mOrientation = orientation;
    }

    @Override
    public void setImageDrawable(Drawable d){
        super.setImageDrawable(d);
        if (d != null) {
            // Width over height of the drawable's intrinsic size; a null drawable keeps the
            // previous ratio.
            mAspectRatio = (float)d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
        }
    }

    public void setOffset(float offset){
        mOffset = offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width;
        int height;
        // mOrientation starts at 0 and uses the default branch until the list sets landscape.
        switch(mOrientation){
            case Configuration.ORIENTATION_LANDSCAPE:{ // horizontal
                height = View.MeasureSpec.getSize(heightMeasureSpec);
                int fullWidth = Math.round((float)height * mAspectRatio);
                // Example: height 400 and ratio 1.5 give a full width of 600; a base of 200 at
                // offset 0.5 then gives 400.
                width = Math.round((float)mBaseWidth + (fullWidth - mBaseWidth) * mOffset);
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                break;
            }

            default:{
                width = View.MeasureSpec.getSize(widthMeasureSpec);
                // Until a drawable gives the aspect ratio, the full height is the base height.
                int fullHeight = mAspectRatio > 0 ? Math.round((float)width / mAspectRatio) : mBaseHeight;
                height = Math.round((float)mBaseHeight + (fullHeight - mBaseHeight) * mOffset);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            }
        }

        // The interpolated side is passed on as EXACTLY, while the other side keeps the parent's
        // spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void resolveRtlPropertiesIfNeeded_2() {}
}
