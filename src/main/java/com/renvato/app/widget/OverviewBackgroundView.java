package com.renvato.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renvato.app.graphics.ImageManager;

/**
 * A {@code View} subclass for the overview page. The
 * {@code OverviewBackgroundView} renders and scrolls the selected background
 * image.
 */
public class OverviewBackgroundView extends View
{
    /**
     * Progress below 0.25 only fades the image in. Above it, mScaleProgress runs from 0 to 1 and
     * widens the source.
     */
    private static final float OVERSCROLL_TRESHOLD = 0.25f;
    private static final float OVERLAY_RECOMPUTED_MAX = 0.35f;

    private Bitmap mText;

    private Rect mSourceRect;
    private Rect mDestRect;
    private Paint mPaint;

    private int mParentWidth = 0;
    private int mParentHeight = 0;

    private float mProgress = 0.f;
    private float mScaleProgress;

    private ImageManager.ImageContainer mImageContainer;

    public OverviewBackgroundView(Context context)
    {
        super(context);
        init();
    }

    public OverviewBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public OverviewBackgroundView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes this OverviewBackgroundView.
     */
    private void init()
    {
        mSourceRect = new Rect();
        mDestRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // This is necessary because the dimensions of the destination rectangle
        // stay the same throughout the scrolling.
        mDestRect.bottom = h;
        mDestRect.right = w;
    }

    /**
     * Stores the given texture so that it is clear what is the source of the
     * actual background image to display.
     *
     * @param images
     * @param text
     */
    public void setImages(ImageManager.ImageContainer images, Bitmap text)
    {
        mImageContainer = images;
        mText = text;

        invalidate();
    }

    /**
     * Stores the dimensions of the parent size so that the background bitmap
     * can be scaled properly for the screen.
     *
     * @param parentWidth
     * @param parentHeight
     */
    public void setParentDimensions(int parentWidth, int parentHeight)
    {
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;
    }

    /**
     * Sets the alpha or scroll progress of the background image. The progress
     * must be between 0 and 1, inclusively.
     *
     * @param progress
     */
    public void setProgress(float progress)
    {
        mProgress = progress;

        // E.g. progress 0.625 gives (0.625 - 0.25) / 0.75 = 0.5. Anything at or below 0.25 gives
        // 0.
        mScaleProgress = Math.max(0, (progress - OVERSCROLL_TRESHOLD) / (1.f - OVERSCROLL_TRESHOLD));
        // Reaches full 255 at progress 0.25. Progress 0.1 gives 102.
        int alpha = (int) (255 * Math.min(1, progress / (OVERSCROLL_TRESHOLD)));
        mPaint.setAlpha(alpha);

        // Drawing cache is on only near the end of the range, from 0.95.
        setDrawingCacheEnabled(progress >= 0.95f);

        invalidate();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        Bitmap image = null;

        if (mImageContainer != null)
        {
            // From progress 0.7 on, the small background is drawn instead of the large one.
            if (mProgress >= 0.7f)
            {
                image = mImageContainer.bg_small;
            }
            else
            {
                image = mImageContainer.bg_large;
            }
        }

        // A recycled bitmap cannot be drawn, so nothing is drawn and the overlay is skipped too.
        if (image == null || image.isRecycled() || mDestRect == null || mSourceRect == null)
        {
            return;
        }

        // Converts parent pixels to bitmap pixels and never exceeds 1. A parent height of 0 gives
        // infinity here, so scale becomes 1.
        float scale = Math.min(1, image.getHeight() / (float) mParentHeight);

        boolean isCropped = mImageContainer.height > mParentHeight;
        // When the image is taller than the parent, half the difference is trimmed from top and
        // bottom, e.g. 1400 vs 1000 gives 200.
        float extraHeight = isCropped ? (mImageContainer.height - mParentHeight) / 2.f : 0;

        float overflowWidth = image.getWidth() - (mParentWidth * scale);

        mSourceRect.left = 0;
        // The source width grows from the parent-sized width to the full bitmap width as
        // mScaleProgress goes from 0 to 1. Because the destination stays fixed, more of the image
        // shows.
        mSourceRect.right = (int) ((mParentWidth * scale) + mScaleProgress * overflowWidth);

        float excessHeight = image.getHeight() - (getHeight() * scale) - (2 * extraHeight * scale);
        float verticalOverflow = excessHeight / 2;

        // Top and bottom are trimmed by equal amounts, which keeps the source vertically centred.
        mSourceRect.top = (int) (extraHeight * scale) + (int) verticalOverflow;
        mSourceRect.bottom = image.getHeight() - (int) (extraHeight * scale) - (int) verticalOverflow;

        canvas.drawBitmap(image, mSourceRect, mDestRect, mPaint);
        // Adds up to 89 (0.35 × 255) to the overlay colour's alpha byte, so the overlay grows more
        // opaque as the source widens.
        canvas.drawColor(mImageContainer.overlayColor
                + (((int) (mScaleProgress * OVERLAY_RECOMPUTED_MAX * 255)) << 24));
    }

    public void resolveRtlPropertiesIfNeeded_2() {}
}
