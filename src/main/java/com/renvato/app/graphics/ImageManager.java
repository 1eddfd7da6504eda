/*
 * Keeps one ImageContainer per event index, holding the small, blurred and large background
 * bitmaps, the small and large foreground bitmaps, and a logo. An AsyncTask decodes these from
 * file paths given by a ParallaxImageView.ImageProvider, so setImageProvider must be called before
 * preloadImage. The task decodes in the background and passes each bitmap through publishProgress
 * to onProgressUpdate on the UI thread. There it is stored in the container and forwarded to the
 * listener. A container's loader field marks a running task. clearImageContainer and
 * clearSurrounding cancel that task and drop the large bitmaps, while the small ones stay cached.
 */
package com.renvato.app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.util.SparseArrayCompat;

import com.renvato.app.logic.Manager;
import com.renvato.app.util.Util;
import com.renvato.app.util.Version;
import com.renvato.app.widget.ParallaxImageView;

import se.evrato.util.LogUtil;

public class ImageManager {

    public enum ImageType{ BG_SMALL, BG_BLURRED, BG_LARGE, FG_SMALL, FG_LARGE, LOGO };
    public static interface OnImageLoadedListener{
        public void onImageLoaded(int index, ImageType type, Bitmap b);
    }

    private ParallaxImageView.ImageProvider mImageProvider;

    /**
     * Keyed by event index; an entry is created on the first preload of that index and not removed
     * by the clearing methods.
     */
    private SparseArrayCompat<ImageContainer> mImages = new SparseArrayCompat<ImageContainer>();


    /**
     * width and height hold the estimated full-size background size, found by multiplying the
     * small bitmap's size by its sample size. overscrollColor starts black for disabled events and
     * transparent otherwise, and a transparent one is later replaced with a colour taken from the
     * image. loader is non-null while a task fills this container.
     */
    public class ImageContainer{
        public Bitmap bg_small;
        public Bitmap bg_blurred;
        public Bitmap bg_large;
        public Bitmap fg_small;
        public Bitmap fg_large;
        public Bitmap logo;
        public int width;
        public int height;
        public String imagePathBg;
        public String imagePathFg;
        public String imagePathLogo;
        public int overscrollColor;
        public int overlayColor;
        public ImageLoaderTask loader;
    }

    public ImageContainer get(int index){
        return mImages.get(index);
    }

    public void setImageProvider(ParallaxImageView.ImageProvider imageProvider) {
        mImageProvider = imageProvider;
    }

    public void preloadImage(final int index, final OnImageLoadedListener listener, final boolean skipLarge){

        // Indices outside the events manager's range are ignored.
        if( index < 0 || index >= Manager.getEventsManager().size() )
            return;

        final String bgImagePath = mImageProvider.getBgImagePath(index);
        final String fgImagePath = mImageProvider.getFgImagePath(index);
        final String logoImagePath = mImageProvider.getLogoImagePath(index);

        final ImageContainer ic;
        // Paths and colours are fixed when the container is first made; later calls reuse it
        // unchanged.
        if( mImages.get(index) == null ){
            ic = new ImageContainer();
            ic.imagePathBg = bgImagePath;
            ic.imagePathFg = fgImagePath;
            ic.imagePathLogo = logoImagePath;
            ic.overlayColor = mImageProvider.getOverlaycolor(index);
            ic.overscrollColor =  Manager.getEventsManager().getEventByIndex(index).isDisabled() ? Color.BLACK : Color.TRANSPARENT;
            mImages.put(index, ic);
        }else{
            ic = mImages.get(index);
        }

        LogUtil.d("pix", "might load " + index);
        // Starts a task only if the large background is missing and no task is running. Otherwise
        // an existing blurred image is handed to this listener at once. If a task is running but
        // has no blurred image yet, this listener gets nothing, because the running task reports
        // only to its own listener.
        if( ic.bg_large == null && ic.loader == null){
            ImageLoaderTask task = new ImageLoaderTask(ic, index, listener, skipLarge);
            LogUtil.d("pix", "loading pos " + index);
            task.execute();
        }else if( ic.bg_blurred != null ){
            listener.onImageLoaded(index, ImageType.BG_BLURRED, ic.bg_blurred);
        }

    }

    public void preloadImage(int index, OnImageLoadedListener listener){
        preloadImage(index, listener, false);
    }

    /**
     * Cancels a running task and drops the large bitmaps. The small, blurred and logo bitmaps
     * stay, so the container can still be shown at low resolution.
     */
    public void clearImageContainer(int index) {
        ImageContainer ic = mImages.get(index);
        if( ic != null ){
            if( ic.loader != null ){
                ic.loader.cancel(true);
                ic.loader = null;
            }
            if( ic.bg_large != null ) {

                if( ic.bg_large.isRecycled() )
                    ic.bg_large.recycle();

                ic.bg_large = null;
            }
            if( ic.fg_large != null ){

                if( ic.fg_large.isRecycled() )
                    ic.fg_large.recycle();

                ic.fg_large = null;
            }
        }
    }

	/**
	 * Keeps a window around index. For example, index 5 with radius 2 clears 0..2, then clears
	 * from 8 upward while i is below mImages.size() - 1.
	 */
	public void clearSurrounding(int index, int radius) {
		if (index - radius > 0) {
			for (int i = 0; i < index - radius; i++) {
				clearImageContainer(i);
			}
		}
		if (index + radius < mImages.size() - 1) {
			for (int i = index + radius + 1; i < mImages.size() - 1; i++) {
				clearImageContainer(i);
			}
		}
	}

    private class ImageLoaderTask extends AsyncTask<Void,Object,Void>{

        private ImageContainer mImageContainer;
        private OnImageLoadedListener mListener;
        private int mPosition;
        private boolean mSkipLarge;

        public ImageLoaderTask(ImageContainer ic, int position, OnImageLoadedListener listener, boolean skipLarge){
            mImageContainer = ic;
            // Registering on the container lets preloadImage skip starting a duplicate task and
            // lets clearImageContainer cancel this one.
            mImageContainer.loader = this;
            mListener = listener;
            mPosition = position;
            mSkipLarge = skipLarge;
        }

        @Override
        protected Void doInBackground(Void... params) {

            LogUtil.d("pix", "doinbackground... ");
            SystemClock.elapsedRealtime();

            BitmapFactory.Options options;
            Bitmap bitmap = null;
            Bitmap blurred = null;

            options = new BitmapFactory.Options();

            // The sample size depends on Version. The overscroll colour is taken from the image's
            // average only while it is still transparent, so the black set for disabled events
            // stays.
            if( mImageContainer.bg_small == null || mImageContainer.bg_small.isRecycled() ){
                options.inSampleSize = Version.getVersion().getSmallInSampleSize();
                bitmap = BitmapFactory.decodeFile(mImageContainer.imagePathBg, options);
                if( bitmap != null ){
                    LogUtil.e("pix", "small image " + bitmap.getRowBytes() * bitmap.getHeight() + " bytes");
                    mImageContainer.overscrollColor = (mImageContainer.overscrollColor == Color.TRANSPARENT ? fixOverscrollColor(getAverageColor(bitmap)) : mImageContainer.overscrollColor);
                    // The sample size goes along so onProgressUpdate can work out the full image
                    // size.
                    publishProgress(ImageType.BG_SMALL, bitmap, options.inSampleSize);
                }
            }

            if( mImageContainer.bg_blurred == null || mImageContainer.bg_blurred.isRecycled() ) {
                // Blurs the bitmap just decoded, or else a small image kept from an earlier task.
                // With neither, the current blurred value is published unchanged.
                if( bitmap != null || mImageContainer.bg_small != null ) {
                    long bstart = SystemClock.elapsedRealtime();
                    // The blur radius shrinks with the sample size so the blur looks the same
                    // relative to the full image. For example, inSampleSize 4 gives radius 16. A
                    // small image kept from an earlier task was decoded with the same sample size.
                    blurred = Util.blurBitmap(bitmap != null ? bitmap : mImageContainer.bg_small, 64/ Version.getVersion().getSmallInSampleSize());
                    if(blurred != null)
                        LogUtil.d("pix", "blurred image in " + (SystemClock.elapsedRealtime() - bstart) + "ms, " + (blurred.getRowBytes() * blurred.getHeight()) + " bytes");
                    publishProgress(ImageType.BG_BLURRED, blurred);
                } else {
                    publishProgress(ImageType.BG_BLURRED, mImageContainer.bg_blurred);
                }
            } else {
                publishProgress(ImageType.BG_BLURRED, mImageContainer.bg_blurred);
            }

            if( mImageContainer.fg_small == null || mImageContainer.fg_small.isRecycled() ){
                long fstart = SystemClock.elapsedRealtime();
                // Reuses the options object, with the foreground decoded at half width and height.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(mImageContainer.imagePathFg, options);
                if( bitmap != null ){
                    LogUtil.d("pix", "decoded small foreground image in " + (SystemClock.elapsedRealtime() - fstart) + "ms, " + (bitmap.getRowBytes() * bitmap.getHeight()) + " bytes");
                }
                // Published even when decoding failed, so the listener may receive a null
                // FG_SMALL.
                publishProgress(ImageType.FG_SMALL, bitmap, options.inSampleSize);
            }

            if( mImageContainer.logo == null || mImageContainer.logo.isRecycled() ){
                long lstart = SystemClock.elapsedRealtime();
                // The logo is decoded at full size with no options and published only if decoding
                // worked.
                bitmap = BitmapFactory.decodeFile(mImageContainer.imagePathLogo);
                if( bitmap != null ){
                    LogUtil.d("pix", "decoded logod image in " + (SystemClock.elapsedRealtime() - lstart) + "ms, " + (bitmap.getRowBytes() * bitmap.getHeight()) + " bytes");
                    publishProgress(ImageType.LOGO, bitmap);
                }
            }

            // The large images are decoded at full resolution unless the caller asked to skip
            // them.
            if( !mSkipLarge && (mImageContainer.bg_large == null || mImageContainer.bg_large.isRecycled()) ){
                long lstart = SystemClock.elapsedRealtime();
                bitmap = BitmapFactory.decodeFile(mImageContainer.imagePathBg);
                if( bitmap != null ){
                    LogUtil.d("pix", "decoded large image in " + (SystemClock.elapsedRealtime() - lstart) + "ms, " + (bitmap.getRowBytes() * bitmap.getHeight()) + " bytes");
                    publishProgress(ImageType.BG_LARGE, bitmap);
                }
            }

            if( !mSkipLarge && (mImageContainer.fg_large == null || mImageContainer.fg_large.isRecycled()) ){
                long lstart = SystemClock.elapsedRealtime();
                bitmap = BitmapFactory.decodeFile(mImageContainer.imagePathFg);
                if( bitmap != null ){
                    LogUtil.d("pix", "decoded foreground image in " + (SystemClock.elapsedRealtime() - lstart) + "ms, " + (bitmap.getRowBytes() * bitmap.getHeight()) + " bytes");
                }
                // As with the small foreground, a failed decode is still published as null.
                publishProgress(ImageType.FG_LARGE, bitmap);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // reset() sets the container to null, so updates delivered after the task finished or
            // was cancelled are dropped.
            if( mImageContainer != null ){
                LogUtil.d("pix", "onProgressUpdate: " + values[1]);
                ImageType type = (ImageType) values[0];
                Bitmap img = (Bitmap) values[1];
                switch (type){
                    case BG_SMALL:
                        // Full size is the decoded size times the sample size. For example,
                        // 270x480 decoded with inSampleSize 4 gives 1080x1920.
                        int insamplesize = (Integer) values[2];
                        mImageContainer.width = img.getWidth() * insamplesize;
                        mImageContainer.height = img.getHeight() * insamplesize;
                        mImageContainer.bg_small = img;
                        break;
                    case BG_BLURRED:
                        mImageContainer.bg_blurred = img;
                        break;
                    case BG_LARGE:
                        mImageContainer.bg_large = img;
                        break;
                    case FG_SMALL:
                        mImageContainer.fg_small = img;
                        break;
                    case FG_LARGE:
                        mImageContainer.fg_large = img;
                        break;
                    case LOGO:
                        mImageContainer.logo = img;
                        break;
                }
                // The listener gets every published type, including null bitmaps where they are
                // published.
                if( mListener != null )
                    mListener.onImageLoaded(mPosition, type, img);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            reset();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            reset();
        }

        /**
         * Clearing loader lets a later preloadImage start a new task for this container, and
         * dropping the references releases the container and listener.
         */
        private void reset(){
            mImageContainer.loader = null;
            mImageContainer = null;
            mListener = null;
        }
    }

    /**
     * Averages each channel over every pixel read with getPixel, using long sums so large images
     * cannot overflow. Two pixels with red 100 and 200 give red 150. A null bitmap returns the
     * fixed default colour.
     */
    private int getAverageColor(Bitmap b){
        long red = 0;
        long green = 0;
        long blue = 0;

        int c = Color.rgb(0x90, 0x76, 0x6C);

        if( b != null ){
            for (int i=0;i<b.getWidth();i++) {
                for (int j=0;j<b.getHeight();j++) {
                    c = b.getPixel(i, j);
                    red += Color.red(c);
                    green += Color.green(c);
                    blue += Color.blue(c);
                }
            }
            long totalPixels = (long) b.getWidth() * b.getHeight();
            red /= totalPixels;
            green /= totalPixels;
            blue /= totalPixels;
            c = Color.argb(255, (int)red, (int)green, (int)blue);
        }

        return c;
    }

    /**
     * Keeps the hue and sets saturation to 1.5 times the brightness and brightness to half, both
     * clamped to 0..1. A brightness of 0.6 gives saturation 0.9 and brightness 0.3.
     */
    private int fixOverscrollColor(int argb){
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(argb), Color.green(argb), Color.blue(argb), hsv);
        hsv[1] = Math.min(1f, Math.max(0f, hsv[2] * 1.5f));
        hsv[2] = Math.min(1f, Math.max(0f, hsv[2] * 0.5f));
        return Color.HSVToColor(hsv);
    }
}
