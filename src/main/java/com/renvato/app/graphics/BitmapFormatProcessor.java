/*
 * Downscales a bitmap by one uniform factor so that it just covers a target width and height.
 * Bitmaps already smaller than the target are returned unchanged.
 */
package com.renvato.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import se.evrato.util.LogUtil;

public class BitmapFormatProcessor implements BitmapProcessor {
	public static final int GRAVITY_CENTER = 3;
	public static final int GRAVITY_LEFT = 2;
	public static final int GRAVITY_RIGHT = 1;
	public static final int GRAVITY_UNDEFINED = 0;
	private static final String TAG = BitmapFormatProcessor.class.getSimpleName();
	private int mWidth;
	private int mHeight;

	public BitmapFormatProcessor(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Override
	public Bitmap process(Bitmap b) {
		float scaleWidth = (float) mWidth / b.getWidth();
		float scaleHeight = (float) mHeight / b.getHeight();
		// Taking the larger ratio makes the result cover both target sides. For a 200x100 target
		// and a 400x400 bitmap the ratios are 0.5 and 0.25, so 0.5 gives 200x200.
		float scale = (scaleWidth > scaleHeight) ? scaleWidth : scaleHeight;
		LogUtil.d(TAG, "SCALE Using bitmap scale: " + scale + "x" + scale);
		Bitmap resizedBitmap = b;
		// Scales only when the factor is nonzero and at most 1; a factor above 1 would enlarge the
		// bitmap, so the original is returned instead.
		if (scale != 0 && !(scale > 1)) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			int x = 0, y = 0;
			int w = b.getWidth(), h = b.getHeight();
			LogUtil.d(TAG, "SCALE Scaling " + b.getWidth() + "x" + b.getHeight() + " to " + w + "x" + h + " (" + (w * scale) + "x" + (h * scale) + ")");
			resizedBitmap = Bitmap.createBitmap(b, x, y, w, h, matrix, false);
			LogUtil.d(TAG, "SCALE Scaled bitmap from: " + b.getWidth() + "x" + b.getHeight() + " to " + resizedBitmap.getWidth() + "x" + resizedBitmap.getHeight());
		}
		return resizedBitmap;
	}

	@Override
	public String getCacheKey() {
		return mWidth + getClass().getSimpleName().hashCode() + "x" + mHeight + "";
	}

}
