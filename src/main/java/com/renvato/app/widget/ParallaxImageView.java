/*
 * Draws a vertically paged, parallax-scrolling event screen: the event at mPosition and the one
 * below it, each with a background, an optional blurred background, a foreground image and
 * per-event controls. A pager is expected to drive it through setPosition (page index plus scroll
 * fraction), setBlurRadius (a 0..1 fade that swaps sharp layers for blurred ones and slides the
 * controls sideways) and setOverscrollProgress (horizontal crop of the backgrounds). Bitmaps come
 * from the shared ImageManager by position and events from the EventsManager by index. setPosition
 * preloads neighbouring images, and onImageLoaded repaints when they arrive. The shared Paint,
 * Rect and Drawable instances are mutated on every draw and restored afterwards where other layers
 * depend on them.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.app.graphics.ImageManager;
import com.renvato.app.logic.EventsManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Device;
import com.renvato.app.util.TypefaceHelper;
import com.renvato.app.util.Util;
import com.renvato.app.util.Version;

import java.util.Locale;

public class ParallaxImageView extends View implements ImageManager.OnImageLoadedListener {

	private Paint mPaint;
	private Paint mOverlayPaint;
	private Paint mDesaturatedPaint;
	private Paint mTextPaint;
	private Rect mSourceRect;
	private Rect mDestRect;
	private Rect mDestRectFg;
	private int mWidth;
	private int mHeight;
	private ImageManager mImageManager;
	private Drawable mWatchNowDrawable;
	private Drawable mLaunchSecondScreenDrawable;
	private Drawable mArrowUpDrawable;
	private Drawable mArrowDownDrawable;
	private float mArrowMarginTop;
	private float mArrowMarginBottom;
	private Paint mDateBoxPaint;
	private float mDateBoxHeight = 100.0f;
	private float mDateBoxWidth = 33.0f;
	private float mDateBoxCornerRadius = 10.0f;
	private float mDateBoxLineMargin = 10.0f;
	private Paint mDateBoxDatePaint;
	private Paint mDateBoxTimePaint;
	private Paint mDateBoxTimeZonePaint;
	private Paint mDateBoxLinePaint;
	private RectF mDateBoxRect;
	
	/**
	 * Blur level scaled to 0..255. It is mirrored into mPaint's alpha, so the blurred layers get
	 * alpha mBlur and the sharp foreground and controls get 255 - mBlur.
	 */
	private int mBlur = 0;
	/**
	 * Fraction of the way the current page has scrolled toward the next one; 0 means settled on
	 * mPosition.
	 */
	private float mOffset;
	private int mPosition = -1;
	/**
	 * Selects which horizontal slice of a wider background is shown: 0 takes the left edge and 1
	 * the right edge of the spare width.
	 */
	private float mOverscroll = 0;
	
	private String mWatchThe;
	private String mNbcBroadcast;
	private String mAvailable;
	private String mOnDemand;
	private String mSoon;
	private String mAiredLive;
	private String mAt;
	private long mDisableTimeMillis = 0;

    private int mArrowTextColor = 0x00000000;
    private int mTextPaintHeight;


    private int mForegroundWidth;

	public ParallaxImageView(Context context) {
		super(context);
		init();
	}

	public ParallaxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getContext().getResources();
		
		mPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG );
		mPaint.setAlpha(mBlur);
		mOverlayPaint = new Paint();
		
		mDesaturatedPaint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.0f);
        final ColorFilter desaturateFilter = new ColorMatrixColorFilter(colorMatrix);
        mDesaturatedPaint.setColorFilter(desaturateFilter);
		
		mTextPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		setFont(mTextPaint, res.getString(R.string.font_events_prev_next));
		mTextPaint.setTextSize(res.getDimension(R.dimen.event_arrow_title_font_size));
        Rect textBounds = new Rect();
        // Only the first four characters are measured. Their height is used as the baseline offset
        // of the title under the up arrow.
        mTextPaint.getTextBounds("ABCDEFG", 0, 4, textBounds);
        mTextPaintHeight = textBounds.height();
        mArrowTextColor = res.getColor(R.color.event_prev_next_text);

		mSourceRect = new Rect();
		mDestRectFg = new Rect();
		setDrawingCacheEnabled(false);
		
		mImageManager = Manager.getImageManager();

		mWatchNowDrawable = res.getDrawable(R.drawable.btn_event_watch_now);
		mLaunchSecondScreenDrawable = res.getDrawable(R.drawable.btn_event_launch_second_screen);
		mArrowUpDrawable = res.getDrawable(R.drawable.ic_event_arrow_up);
		mArrowDownDrawable = res.getDrawable(R.drawable.ic_event_arrow_down);
		mArrowMarginTop = res.getDimension(R.dimen.event_arrow_margin_top);
		mArrowMarginBottom = res.getDimension(R.dimen.event_arrow_margin_bottom);
		mDateBoxHeight = res.getDimension(R.dimen.event_date_box_height);
		mDateBoxWidth = res.getDimension(R.dimen.event_date_box_width);
		mDateBoxCornerRadius = res.getDimension(R.dimen.event_date_box_corner_radius);
		mDateBoxLineMargin = res.getDimension(R.dimen.event_date_box_line_margin);
		
		mDateBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDateBoxPaint.setColor(Color.BLACK);
		
		mWatchThe = getContext().getString(R.string.watch_it_here).toUpperCase(Locale.US);
		mNbcBroadcast = getContext().getString(R.string.or_on_nbc_sports).toUpperCase(Locale.US);
		mAvailable = getContext().getString(R.string.available).toUpperCase(Locale.US);
		mOnDemand = getContext().getString(R.string.on_demand).toUpperCase(Locale.US);
		mSoon = getContext().getString(R.string.soon).toUpperCase(Locale.US);
		mAiredLive = getContext().getString(R.string.aired_live).toUpperCase(Locale.US);
		mAt = getContext().getString(R.string.at).toUpperCase();

		mDateBoxDatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDateBoxDatePaint.setColor(Color.WHITE);
		setFont(mDateBoxDatePaint, getContext().getString(R.string.font__DinMedium));
		mDateBoxDatePaint.setTextSize(dp2px(12));
		mDateBoxDatePaint.setTextAlign(Paint.Align.CENTER);

		mDateBoxTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDateBoxTimePaint.setColor(Color.WHITE);
		setFont(mDateBoxTimePaint, getContext().getString(R.string.font__DinMedium));
		mDateBoxTimePaint.setTextSize(dp2px(26));
		mDateBoxTimePaint.setTextAlign(Paint.Align.CENTER);

		mDateBoxTimeZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDateBoxTimeZonePaint.setColor(Color.WHITE);
		setFont(mDateBoxTimeZonePaint, getContext().getString(R.string.font__DinMedium));
		mDateBoxTimeZonePaint.setTextSize(dp2px(18));
		mDateBoxTimeZonePaint.setTextAlign(Paint.Align.CENTER);

		mDateBoxLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDateBoxLinePaint.setColor(Color.WHITE);
		mDateBoxLinePaint.setStrokeWidth(dp2px(1));
		
		mDateBoxRect = new RectF();

        mForegroundWidth = Device.getDevice().getForegroundBaseWidth();
	}

	/**
	 * Position whose neighbours were last preloaded. Starting at -1 makes the first settled
	 * setPosition count as a move downward.
	 */
	private int mLastLoadedPosition = -1;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mWidth = w;
		mHeight = h;

		// mDestRect stays null until the first size change, and onDraw draws nothing while it is
		// null.
		createBounds();
	}

	/**
	 * Preloading runs only when the pager has settled (offset exactly 0) on a new page, so
	 * mid-scroll calls just move the drawing. It loads the page itself plus one neighbour in the
	 * scroll direction. For example, moving from 3 to 4 loads 4 and 5, and moving from 4 back to 3
	 * loads 3 and 2. Unless the Version says to keep everything, images outside the preload
	 * padding around the page are cleared first.
	 */
	public void setPosition(int position, float offset) {
		if (mImageManager != null && position != mLastLoadedPosition && offset == 0) {
			boolean scrollingDown = (position > mLastLoadedPosition);
			Version version = Version.getVersion();
			if (!version.loadAll())
				mImageManager.clearSurrounding(position, version.getPreloadPadding());
			for (int i = 0; i <= 1; i++) {
				int pos = position + (scrollingDown ? i : -i);
				mImageManager.preloadImage(pos, this);
			}
			
			mLastLoadedPosition = position;
		}
		if (mPosition != position) {
			mPosition = position;
		}
		mOffset = offset;
		invalidate();
	}

	private void createBounds() {
		if (mWidth >= 0 && mHeight >= 0) {
			mDestRect = new Rect(0, 0, mWidth, mHeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isEnabled())
			return;
		// For each page the large bitmap is preferred and the small one is the fallback. A page
		// with no container yields nulls, and its layers are skipped below.
		Bitmap blurredBg = mImageManager.get(mPosition) != null ? mImageManager.get(mPosition).bg_blurred : null;
		Bitmap bg = mImageManager.get(mPosition) != null ? (mImageManager.get(mPosition).bg_large != null ? mImageManager.get(mPosition).bg_large : mImageManager.get(mPosition).bg_small) : null;
		Bitmap fg = mImageManager.get(mPosition) != null ? (mImageManager.get(mPosition).fg_large != null ? mImageManager.get(mPosition).fg_large : mImageManager.get(mPosition).fg_small) : null;
		Bitmap nextBlurredBg = mImageManager.get(mPosition + 1) != null ? mImageManager.get(mPosition + 1).bg_blurred : null;
		Bitmap nextBg = mImageManager.get(mPosition + 1) != null ? (mImageManager.get(mPosition + 1).bg_large != null ? mImageManager.get(mPosition + 1).bg_large : mImageManager.get(mPosition + 1).bg_small) : null;
		Bitmap nextFg = mImageManager.get(mPosition + 1) != null ? (mImageManager.get(mPosition + 1).fg_large != null ? mImageManager.get(mPosition + 1).fg_large : mImageManager.get(mPosition + 1).fg_small) : null;

		if (mDestRect != null && bg != null) {
			Event event = Manager.getEventsManager().getEventByIndex(mPosition);
			float ar;
			// Scales the background to the view's height, then uses the spare width for the
			// overscroll crop. Example: a 2000x1000 bitmap in a 500x1000 view gives ar = 1 and x =
			// 1500, so overscroll 0.5 gives off = 750 and a source slice from 750 to 1250.
			ar = (float)bg.getHeight() / getHeight();
			float x = bg.getWidth() - getWidth() * ar;
			int off = (int) (mOverscroll * x);
			mSourceRect.left = off;
			mSourceRect.right = (int) (getWidth() * ar + off);
			mSourceRect.top = 0;
			mSourceRect.bottom = bg.getHeight();

			canvas.save();
			// The background moves at 0.6 of the scroll speed, while the foreground below moves at
			// full speed, which produces the parallax.
			canvas.translate(0, -mOffset * 0.6f * (mHeight));
			// At near-full blur the sharp background would be completely covered, so it is
			// skipped. Disabled events are drawn grey through the desaturating paint.
			if (mBlur < 0xFE && bg != null && !bg.isRecycled()) {
				canvas.drawBitmap(bg, mSourceRect, mDestRect, event != null && event.isDisabled() ? mDesaturatedPaint : null);
			}
			
			if (blurredBg != null && !blurredBg.isRecycled() && mBlur > 0) {
				ar = (float)blurredBg.getHeight() / getHeight();
				x = blurredBg.getWidth() - getWidth() * ar;
				off = (int) (mOverscroll * x);
				mSourceRect.left = off;
				mSourceRect.right = (int) (getWidth() * ar + off);
				mSourceRect.top = 0;
				mSourceRect.bottom = blurredBg.getHeight();
				// The desaturating paint takes the blur alpha only for this draw and goes back to
				// opaque afterwards, because the sharp layers also use it.
				mDesaturatedPaint.setAlpha(mBlur);
				
				// The overlay tint is applied to mPaint only for the blurred draw and cleared
				// right after, so the foreground drawn later with mPaint is not tinted.
				mPaint.setColorFilter(mOverlayColorFilter);
				canvas.drawBitmap(blurredBg, mSourceRect, mDestRect, event != null && event.isDisabled() ? mDesaturatedPaint : mPaint);
				mPaint.setColorFilter(null);
				
				mDesaturatedPaint.setAlpha(0xFF);
			}
			canvas.restore();
			
			canvas.save();
			// The controls slide left by a full view width as blur goes from 0 to 255 and scroll
			// with the background. The current page passes progressY 0, so its controls are fully
			// visible.
			canvas.translate(-(getWidth()) * mBlur / 255.0f, -mOffset * 0.6f * (mHeight));
			drawArrows(canvas, mPosition, 0.0f, 0f, false);
			canvas.restore();

			if (fg != null) {
				// Foreground is centred at the device's base foreground width and keeps its aspect
				// ratio. The top of mDestRectFg is never set and stays 0. When fg is null, the
				// bounds from an earlier frame are kept.
				ar = (float)fg.getHeight() / fg.getWidth();
				mDestRectFg.left = Math.max(0, (getWidth() - mForegroundWidth) / 2);
				mDestRectFg.right = getWidth() - mDestRectFg.left;
				mDestRectFg.bottom = (int) (mForegroundWidth * ar);
			}
			// The foreground is lifted by about 30% of its drawn height. For example, a bottom of
			// 660 gives an offset of 200.
			int offset = (int) (mDestRectFg.bottom * 0.3030303f);
			if (fg != null && !fg.isRecycled() && mBlur < 0xFE) {
				mSourceRect.left = 0;
				mSourceRect.top = 0;
				mSourceRect.right = fg.getWidth();
				mSourceRect.bottom = fg.getHeight();

				canvas.save();
				canvas.translate(-(getWidth()) * mBlur / 255.0f, -mOffset * mHeight - offset);

				// mPaint's alpha equals mBlur, so the foreground is drawn at 255 - mBlur and then
				// the alpha is restored for the blurred layers and drawArrows.
				int paintAlpha = mPaint.getAlpha();
				mPaint.setAlpha(255 - paintAlpha);				
				canvas.drawBitmap(fg, mSourceRect, mDestRectFg, mPaint);
				mPaint.setAlpha(paintAlpha);
				canvas.restore();
			}

			mImageManager.get(mPosition + 1);
			Event nextEvent = Manager.getEventsManager().getEventByIndex(mPosition + 1);
			canvas.save();
			// The next page starts one view height below and reaches the top as mOffset goes to 1.
			canvas.translate(0, mHeight + -mOffset * mHeight);
			if (mBlur < 0xFE && nextBg != null && !nextBg.isRecycled()) {
				ar = (float)nextBg.getHeight() / getHeight();
				x = nextBg.getWidth() - getWidth() * ar;
				off = (int) (mOverscroll * x);
				mSourceRect.left = off;
				mSourceRect.right = (int) (getWidth() * ar + off);
				mSourceRect.top = 0;
				mSourceRect.bottom = nextBg.getHeight();
				canvas.drawBitmap(nextBg, mSourceRect, mDestRect, nextEvent != null && nextEvent.isDisabled() ? mDesaturatedPaint : null);
			}
			
			if (nextBlurredBg != null && !nextBlurredBg.isRecycled() && mBlur > 0) {
				ar = (float)nextBlurredBg.getHeight() / getHeight();
				x = nextBlurredBg.getWidth() - getWidth() * ar;
				off = (int) (mOverscroll * x);
				mSourceRect.left = off;
				mSourceRect.right = (int) (getWidth() * ar + off);
				mSourceRect.top = 0;
				mSourceRect.bottom = nextBlurredBg.getHeight();
				mDesaturatedPaint.setAlpha(mBlur);
				mPaint.setColorFilter(mOverlayColorFilter);
				canvas.drawBitmap(nextBlurredBg, mSourceRect, mDestRect, nextEvent != null && nextEvent.isDisabled() ? mDesaturatedPaint : mPaint);
				mPaint.setColorFilter(null);
				mDesaturatedPaint.setAlpha(0xFF);
			}
			canvas.restore();

			canvas.save();
			canvas.translate(-(getWidth()) * mBlur / 255.0f, mHeight + -mOffset * mHeight);
			// progressY = 1 - mOffset, so the next page's up arrow and buttons fade in only near
			// the end of the scroll.
			drawArrows(canvas, mPosition + 1, 1.0f - mOffset, 0f, true);
			canvas.restore();

			if (nextFg != null && !nextFg.isRecycled() && mBlur < 0xFE) {
				mSourceRect.left = 0;
				mSourceRect.top = 0;
				mSourceRect.right = nextFg.getWidth();
				mSourceRect.bottom = nextFg.getHeight();

				canvas.save();
				// The extra (1 - mOffset) * 0.6 * mHeight term holds the next foreground back
				// while scrolling. At mOffset = 1 it vanishes, and the foreground lands at
				// -offset, the same place the current one occupies at rest.
				canvas.translate(-(getWidth()) * mBlur / 255.0f, mHeight - offset + -mOffset * mHeight + (1.0f - mOffset) * 0.6f * mHeight);
				
				int paintAlpha = mPaint.getAlpha();
				mPaint.setAlpha(255 - paintAlpha);
				canvas.drawBitmap(nextFg, mSourceRect, mDestRectFg, mPaint);
				mPaint.setAlpha(paintAlpha);
				canvas.restore();
			}
		}
	}

	/**
	 * Draws the up arrow with the previous event's title, the state-specific button or info box,
	 * and the down arrow with the next event's title. Base alpha is 255 - mBlur, taken from
	 * mPaint, so onDraw must have restored mPaint's alpha before calling this. The isTopLayer flag
	 * marks the incoming page, whose button fades with progressY.
	 */
	private void drawArrows(Canvas canvas, int position, float progressY, float progressX, boolean isTopLayer) {
		EventsManager em = Manager.getEventsManager();
		int alpha = 255 - mPaint.getAlpha();
		if (position > 0) {
			// Up arrow fades out over the first half of progressY: 0 gives full alpha, 0.25 gives
			// half, and 0.5 or more hides it.
			int alpha2 = (int)(alpha * Math.max(0, Math.min(1, (1 - 2 * progressY))));
			mArrowUpDrawable.setBounds((getWidth() - mArrowUpDrawable.getIntrinsicWidth()) / 2, (int)mArrowMarginTop,
					(getWidth() + mArrowUpDrawable.getIntrinsicWidth()) / 2, (int)mArrowMarginTop + mArrowDownDrawable.getIntrinsicHeight());
			mArrowUpDrawable.setAlpha(alpha2);
			mArrowUpDrawable.draw(canvas);
			
			mTextPaint.setColor(mArrowTextColor);
            // The text colour's own alpha byte is scaled by the arrow alpha, so a half-transparent
            // colour stays half as visible as the arrow.
            mTextPaint.setAlpha((int) ((mArrowTextColor >> 24 & 0xff) * alpha2 / 255.0f));
			canvas.drawText(em.getEventByIndex(position - 1).getTitleUpperCase(), mWidth / 2.0f, 2 * mArrowMarginTop + mArrowDownDrawable.getIntrinsicHeight() + mTextPaintHeight, mTextPaint);
		}
		
		Event e = em.getEventByIndex(position);
		if (e != null) {
			float maxProgress = 0.15f;
			float progress = progressY;
			// The button is fully visible at progress 0 and gone from 0.15 upward. For example,
			// mOffset 0.925 gives progress 0.075 and wnAlpha 127.
			int wnAlpha = (int)(255 * Math.max(0, 1 - progress / maxProgress));
			
			// Disabled events get no button or info box, only the arrows.
			if (!e.isDisabled()) {
				switch (e.getState()) {
				case VOD_WITH_VIDEO:
				case DVB_WITH_VIDEO:
					// Button is centred horizontally, with its vertical centre at 0.7305936 of the
					// view height.
					mWatchNowDrawable.setBounds(
							(int)((getWidth() - mWatchNowDrawable.getIntrinsicWidth()) / 2.0f),
							(int)(0.7305936f * getHeight() - mWatchNowDrawable.getIntrinsicHeight() / 2.0f),
							(int)((getWidth() + mWatchNowDrawable.getIntrinsicWidth()) / 2.0f),
							(int)(0.7305936f * getHeight() + mWatchNowDrawable.getIntrinsicHeight() / 2.0f));
					mWatchNowDrawable.setAlpha(!isTopLayer ? alpha : (int)(wnAlpha * (alpha / 255.0f)));
					mWatchNowDrawable.draw(canvas);
					break;
				case DVB_NO_VIDEO:
					mLaunchSecondScreenDrawable.setBounds(
							(int)((getWidth() - mLaunchSecondScreenDrawable.getIntrinsicWidth()) / 2.0f),
							(int)(0.7305936f * getHeight() - mLaunchSecondScreenDrawable.getIntrinsicHeight() / 2.0f),
							(int)((getWidth() + mLaunchSecondScreenDrawable.getIntrinsicWidth()) / 2.0f),
							(int)(0.7305936f * getHeight() + mLaunchSecondScreenDrawable.getIntrinsicHeight() / 2.0f));
					mLaunchSecondScreenDrawable.setAlpha(!isTopLayer ? alpha : (int)(wnAlpha * (alpha / 255.0f)));
					mLaunchSecondScreenDrawable.draw(canvas);
					break;
					
				case VOD_NO_VIDEO:
				case BETWEEN_DVB_AND_VOD:
					drawSoonAvaiableOnDemandBox(canvas, e, isTopLayer, wnAlpha, alpha);
					break;
					
				case BEFORE_DVB:
					drawDateBox(canvas, e, isTopLayer, wnAlpha, alpha);
					break;
					
				default:
					break;
				}
			}
			
			// The last event has no down arrow. The title drawn is that of the following event.
			if (position < em.size() - 1) {
				mArrowDownDrawable.setBounds((getWidth() - mArrowDownDrawable.getIntrinsicWidth()) / 2, getHeight() - mArrowDownDrawable.getIntrinsicHeight() - (int)mArrowMarginBottom,
					(getWidth() + mArrowDownDrawable.getIntrinsicWidth()) / 2, getHeight() - (int)mArrowMarginBottom);
				mArrowDownDrawable.setAlpha(alpha);
				mArrowDownDrawable.draw(canvas);
                mTextPaint.setColor(mArrowTextColor);
                mTextPaint.setAlpha((int) ((mArrowTextColor >> 24 & 0xff) * alpha / 255.0f));
				canvas.drawText(em.getEventByIndex(position + 1).getTitleUpperCase(), mWidth / 2.0f, getHeight() - mArrowDownDrawable.getIntrinsicHeight() - mArrowMarginBottom - mArrowMarginTop, mTextPaint);
			}
		}
	}


	/**
	 * Draws the box for events that aired but are not yet watchable: the aired-live date, a
	 * divider, then three stacked label lines. The box fill uses 45% of the text alpha. Every text
	 * baseline and the divider are placed at fixed fractions of mDateBoxHeight measured from the
	 * box top.
	 */
	private void drawSoonAvaiableOnDemandBox(Canvas canvas, Event e, boolean isTopLayer, float wnAlpha, int alpha) {
		int alpha2 = !isTopLayer ? alpha : (int)((alpha / 255.0f) * wnAlpha);
		float yCenter = 0.74520546f * getHeight();
		
		mDateBoxPaint.setAlpha(!isTopLayer ? (int)(alpha * 0.45f) : (int)(wnAlpha * 0.45f * (alpha / 255.0f)));
		mDateBoxRect.left = (getWidth() - mDateBoxWidth) / 2;
		mDateBoxRect.top = yCenter - mDateBoxHeight / 2;
		mDateBoxRect.right = getWidth() - (getWidth() - mDateBoxWidth) / 2;
		mDateBoxRect.bottom = yCenter + mDateBoxHeight / 2;
		canvas.drawRoundRect(mDateBoxRect, mDateBoxCornerRadius, mDateBoxCornerRadius, mDateBoxPaint);
		
		mDateBoxDatePaint.setAlpha(alpha2);
		canvas.drawText(mAiredLive + " " + Util.formatEventShortDate(e.getLiveDate(), true), getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.21674877f, mDateBoxDatePaint);

		mDateBoxLinePaint.setAlpha(alpha2);
		canvas.drawLine((getWidth() - mDateBoxWidth) / 2 + mDateBoxLineMargin, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.30541873f, getWidth() - ((getWidth() - mDateBoxWidth) / 2 + mDateBoxLineMargin), yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.30541873f, mDateBoxLinePaint);

		mDateBoxTimeZonePaint.setAlpha(alpha2);
		canvas.drawText(mAvailable, getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.5123153f, mDateBoxTimeZonePaint);
		canvas.drawText(mOnDemand, getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.6896552f, mDateBoxTimeZonePaint);
		canvas.drawText(mSoon, getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.8669951f, mDateBoxTimeZonePaint);
	}

	/**
	 * Draws the box for events that have not started: two heading lines, the short date, the "at"
	 * label between two divider lines, and the time with its time zone. The fades and box layout
	 * match drawSoonAvaiableOnDemandBox.
	 */
	private void drawDateBox(Canvas canvas, Event e, boolean isTopLayer, float wnAlpha, int alpha) {
		int alpha2 = !isTopLayer ? alpha : (int)((alpha / 255.0f) * wnAlpha);
		float yCenter = 0.74520546f * getHeight();
		
		mDateBoxPaint.setAlpha(!isTopLayer ? (int)(alpha * 0.45f) : (int)(0.45f * wnAlpha * (alpha / 255.0f)));
		mDateBoxRect.left = (getWidth() - mDateBoxWidth) / 2;
		mDateBoxRect.top = yCenter - mDateBoxHeight / 2;
		mDateBoxRect.right = getWidth() - (getWidth() - mDateBoxWidth) / 2;
		mDateBoxRect.bottom = yCenter + mDateBoxHeight / 2;
		canvas.drawRoundRect(mDateBoxRect, mDateBoxCornerRadius, mDateBoxCornerRadius, mDateBoxPaint);

		mDateBoxDatePaint.setAlpha(alpha2);
		// Width of the "at" label, used by the divider lines to leave a gap around it.
		float w1 = mDateBoxDatePaint.measureText(mAt);
		canvas.drawText(mWatchThe, getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.21674877f, mDateBoxDatePaint);
		canvas.drawText(mNbcBroadcast, getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.3448276f, mDateBoxDatePaint);

		mDateBoxTimePaint.setAlpha(alpha2);
		canvas.drawText(Util.formatEventShortDate(e.getLiveDate(), true), getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.5566502f, mDateBoxTimePaint);
		canvas.drawText(mAt, getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.6896552f, mDateBoxDatePaint);

		mDateBoxTimeZonePaint.setAlpha(alpha2);
		canvas.drawText(Util.formatEventTime(e.getLiveDate()) + " " + Util.formatEventTimeZone(e.getLiveDate()), getWidth() / 2.0f, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.85714287f, mDateBoxTimeZonePaint);

		// Lines on both sides of the "at" label, leaving a gap for its text
		mDateBoxLinePaint.setAlpha(alpha2);
		canvas.drawLine((getWidth() - mDateBoxWidth) / 2 + mDateBoxLineMargin, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.6502463f, getWidth() / 2 - w1 / 2 - mDateBoxLineMargin / 2, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.6502463f, mDateBoxLinePaint);
		canvas.drawLine(getWidth() / 2 + w1 / 2 + mDateBoxLineMargin / 2, yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.6502463f, getWidth() - ((getWidth() - mDateBoxWidth) / 2 + mDateBoxLineMargin), yCenter - mDateBoxHeight / 2 + mDateBoxHeight * 0.6502463f, mDateBoxLinePaint);
	}

	/**
	 * Expects blur in 0..1, so 0.5 gives mBlur 127. The tint is rebuilt only when the current page
	 * has an image container and blur is above zero; otherwise the previous filter is kept. The
	 * overlay colour keeps its hue and saturation, and its brightness is set to the overlay alpha
	 * scaled by the blur. For example, overlay alpha 200 at mBlur 127 gives a value of 99/255. As
	 * a multiply-only LightingColorFilter, it darkens and tints the blurred layer.
	 */
	public void setBlurRadius(float blur) {
		mBlur = (int)(blur * 255);
		mPaint.setAlpha(mBlur);
		
		ImageManager.ImageContainer ic = mImageManager.get(mPosition);
		if (ic != null && mBlur > 0) {
			int alpha = (int) (Color.alpha(ic.overlayColor) * (mBlur / 255f));

			float[] hsv = new float[3];
			Color.RGBToHSV(Color.red(ic.overlayColor), Color.green(ic.overlayColor), Color.blue(ic.overlayColor), hsv);
			hsv[2] = alpha / 255f;
			
			mOverlayColorFilter = new LightingColorFilter(Color.HSVToColor(hsv), 0x000000);
			mPaint.setColorFilter(mOverlayColorFilter);
		}
		invalidate();
	}
	
	/**
	 * Tint for the blurred layers, built in setBlurRadius. It is null until blur is first set
	 * above zero with a loaded container, and onDraw installs it on mPaint only around each
	 * blurred draw.
	 */
	private LightingColorFilter mOverlayColorFilter;

	/**
	 * Only stores the value and repaints. onDraw turns it into a pixel crop per bitmap.
	 */
	public void setOverscrollProgress(float progress) {
		this.mOverscroll = progress;
		invalidate();
	}

	@Override
	public void onImageLoaded(int position, ImageManager.ImageType type, Bitmap image) {
		invalidate();
	}

	/**
	 * Per-position image paths and overlay colour for a pager page.
	 */
	public interface ImageProvider {
		public String getLogoImagePath(int position);

		public String getBgImagePath(int position);
		
		public String getFgImagePath(int position);
		
		public int getOverlaycolor(int position);
	}
	
	/**
	 * If the helper finds no typeface for the tag, the paint keeps its default typeface.
	 */
	private void setFont(Paint paint, String tag) {
		Typeface typeface = TypefaceHelper.getTypeface(getContext(), tag);
		if (typeface != null)
			paint.setTypeface(typeface);
	}
	
	private int dp2px(float dp) {
		// Adding 0.5 before the int cast rounds to nearest. For example, 26dp at density 1.5 is
		// 39.0 and gives 39, and 1dp at 0.75 is 0.75 and gives 1.
		return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()) + 0.5f);
	}

	public void resolveRtlPropertiesIfNeeded_2() {
	}

}
