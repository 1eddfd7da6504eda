/*
 * Shows a resource image with a blurred copy drawn over it, and setBlurRadius sets the opacity of
 * the blurred layer. setImageResource frees the current bitmaps, cancels any pending loader held
 * in the view tag and starts an AsyncTask that decodes and blurs the resource off the UI thread.
 * The result is kept only if the view's tag still points at that task. Both bitmaps are stretched
 * over the whole view through rectangles that are rebuilt whenever the bitmap or the view size
 * changes.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvato.app.util.Util;

import se.evrato.util.LogUtil;

public class BluredImageView extends ImageView {

    private Bitmap mBitmap;

    private Bitmap mBitmapBlured;

    private Rect mSourceRect;

    private Rect mDestRect;

    private int mWidth;

    private int mHeight;

    private Paint mPaint;

    private BlurMaskFilter mBlurMaskFilter;

    /**
     * Alpha of the blurred layer, from 0 to 255; at 0 the blurred layer is not drawn.
     */
    private int mBlur = 0;

    private Drawable mDrawable;

    public BluredImageView(Context context) {
        super(context);
        init();
    }

    public BluredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BluredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        mPaint.setAlpha(mBlur);
    }

    @Override
    public void setImageResource(int resId) {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mBitmapBlured != null) {
            mBitmapBlured.recycle();
            mBitmapBlured = null;
        }

        // The tag holds the most recently started loader; cancel(false) lets a decode that is
        // already running finish, and onPostExecute then discards its result because the tag
        // points at the new task.
        ImageLoaderTask task = (ImageLoaderTask) getTag();
        if (task != null)
            task.cancel(false);

        task = new ImageLoaderTask(this, resId);

        setTag(task);

        task.execute();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;

        createBounds();
    }

    private void createBounds() {
        // No rectangles are built until a bitmap exists, so onDraw draws nothing before then.
        if (mBitmap == null || mWidth < 0 || mHeight < 0)
            return;

        // just draw the source rectangle on the destination:
        mSourceRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mDestRect = new Rect(0, 0, mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both rectangles exist only after createBounds has run with a bitmap, so a draw before
        // loading finishes is skipped.
        if (mSourceRect == null || mDestRect == null)
            return;

        LogUtil.d("nav", "drawing: src:" + mSourceRect + "; " + mDestRect);

        if (mBitmap != null && !mBitmap.isRecycled())
            canvas.drawBitmap(mBitmap, mSourceRect, mDestRect, null);

        // The blurred layer is drawn over the original using the paint's alpha; from 254 up, the
        // null paint draws it fully opaque.
        if (mBitmapBlured != null && !mBitmapBlured.isRecycled() && mBlur > 0)
            canvas.drawBitmap(mBitmapBlured, mSourceRect, mDestRect, mBlur < 254 ? mPaint : null);
    }

    /**
     * radius is treated as a 0–1 fraction of opacity, so 0.5 gives alpha 127; the change appears
     * on the next draw.
     */
    public void setBlurRadius(float radius) {
        mBlur = (int) (radius * 255);
        mPaint.setAlpha(mBlur);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getBluredBitmap() {
        return mBitmapBlured;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        createBounds();
        invalidate();
    }

    /**
     * Bounds are not rebuilt here, so the blurred bitmap is drawn through the source rectangle
     * taken from mBitmap.
     */
    public void setBlurredBitmap(Bitmap bitmapBlured) {
        mBitmapBlured = bitmapBlured;
        invalidate();
    }

    /**
     * As an inner class it writes mBitmap and mBitmapBlured and reads the enclosing view's
     * resources directly; mImageView is used only for the tag checks.
     */
    private class ImageLoaderTask extends AsyncTask<Void, Void, Bitmap[]> {

        private ImageView mImageView;

        private int mResId;

        public ImageLoaderTask(ImageView imageView, int resId) {
            mImageView = imageView;
            mResId = resId;
        }

        @Override
        protected void onPreExecute() {
            mImageView.setTag(this);
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            LogUtil.d("pix", "doinbackground... ");

            Bitmap[] bitmaps = new Bitmap[2];

            // Both the decode and the blur run here, off the UI thread, and the blur is applied to
            // the freshly decoded original.
            bitmaps[0] = BitmapFactory.decodeResource(getResources(), mResId);

            bitmaps[1] = Util.blurBitmap(bitmaps[0], 100);

            return bitmaps;
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmap) {

            LogUtil.d("pix", "onPostExecute: " + bitmap[0] + ", " + bitmap[1]);

            Bitmap orig = bitmap[0];
            Bitmap blur = bitmap[1];

            LogUtil.d("pix", "onPostExecute: orig" + orig);
            LogUtil.d("pix", "onPostExecute: blur" + blur);

            LogUtil.d("pix", "tag: " + mImageView.getTag() + "; same? " + (mImageView.getTag() == this));

            try {
                // The result is accepted only if no newer load has replaced this task; clearing
                // the tag afterwards leaves the next setImageResource nothing to cancel.
                if (mImageView.getTag() == this) {
                    if (orig != null && !orig.isRecycled())
                        mBitmap = orig;
                    if (blur != null && !blur.isRecycled())
                        mBitmapBlured = blur;

                    mImageView.setTag(null);

                    createBounds();
                    invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
