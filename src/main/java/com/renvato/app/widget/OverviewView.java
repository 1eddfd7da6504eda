/*
 * Draws a vertically scrolling list of events that zooms, under a progress value from 0 to 1, from
 * short rows with a logo column into a single event filling the whole view. Touch input is split
 * by direction: vertical drags and flings scroll the list through scrollViewY, while a horizontal
 * drag picks the event under the finger as the zoom target and forwards the touch events to an
 * attached ViewPager. onDraw works out which rows are visible from the scroll offset and calls
 * drawEvent for each, which draws images from the image manager and texts from the events manager.
 * When fully zoomed out, each row is rendered once into a bitmap kept in an LRU cache. Bitmaps
 * evicted from that cache are reused for the next row, and their pixels are kept in a second cache
 * in native memory so a row can be restored without drawing it again.
 */
package com.renvato.app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.base.SectionFragment.OnChildPageChangeListener;
import com.renvato.app.graphics.ImageManager;
import com.renvato.app.graphics.ImageManager.ImageContainer;
import com.renvato.app.logic.EventsManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Device;
import com.renvato.app.util.TypefaceHelper;
import com.renvato.app.util.Util;
import com.renvato.app.util.Version;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import se.evrato.droidkit.nio.NativeBuffer;

public class OverviewView extends View implements OnGestureListener {
    private static final int LOGO_SEPARATOR_COLOR = 0x26FFFFFF;
    private static final int LOGO_BG_COLOR = 0xFF101415;
    private static final int LOGO_DATE_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Bitmap most recently removed from the drawing cache, held for reuse by the next row that
     * needs a cache bitmap; mLastEvictedKey is the event index it belonged to, so its pixels can
     * be saved under that index before the bitmap is overwritten.
     */
    private AtomicReference<Bitmap> mLastEvictedBitmap = new AtomicReference<Bitmap>(null);
    private AtomicInteger mLastEvictedKey = new AtomicInteger();

    private boolean mDrawingCacheEnabled = true;
    private boolean mReuseBitmaps;

    /**
     * Rendered rows used while fully zoomed out, keyed by event index; sized in bytes when init
     * sets a budget, otherwise by entry count.
     */
    private LruCache<Integer, Bitmap> mDrawingCache;
    /**
     * Native-memory copies of row pixels keyed by event index, holding at most one entry per
     * event; every entry that leaves this cache frees its buffer.
     */
    private LruCache<Integer, OffHeapBitmap> mOffHeapCache;

    /**
     * Zoom amount clamped to [0, 1]: 0 draws all rows at mItemMinHeight with mItemSpacingMax gaps,
     * and 1 makes a row as tall as the view with no gap.
     */
    private float mProgress = 0f;

    private ImageManager mImageManager;

    private EventsManager mEventsManager;
    
    private Drawable mArrowUpDrawable;
    private Drawable mArrowDownDrawable;

    private float mArrowMarginTop;
    private float mArrowMarginBottom;
    private int mArrowTextColor;
    private Paint mArrowTextPaint;

    private Drawable mWatchNowDrawable;
    private Drawable mLaunchSecondScreenDrawable;
    private int mItemHeight = 0;

    private Drawable mBackgroundDrawable;
    private Drawable mHeaderImage;
    private int mHeaderHeight;

    /**
     * Vertical scroll offset in pixels into the content, which is mHeaderHeight of header followed
     * by the rows; it is used as is only while mScrollingX is false.
     */
    private float mScrollPosY;
    private float mPositionX;
    private float mPositionY;
    /**
     * Event index being zoomed, and the on-screen y of that row's top when fully zoomed out;
     * getCorrectedScrollPosY interpolates the scroll from these two while zooming.
     */
    private int mScaleTargetIndex;
    private int mScaleTargetOffsetY;

    /**
     * Direction lock for the current gesture: mScrollingX means the gesture zooms and is forwarded
     * to mTouchReciever, and mScrollingY means it scrolls the list. ACTION_DOWN clears them only
     * when the view is fully zoomed out.
     */
    private boolean mScrollingX = false;
    private boolean mScrollingY = false;
    private boolean mTouchable = false;

    private ViewPager mTouchReciever = null;
    private GestureDetector mGestureDetector;
    
    /**
     * Row gap from the itemSpacing attribute, used at full zoom-out; mItemSpacing holds the
     * current gap, which shrinks to 0 as progress reaches 1.
     */
    private float mItemSpacingMax;
    private int mItemSpacing;

    private int mItemMinHeight = 100;
    private int mItemLogoMaxWidth = 106;
    private int mLogoSeparatorHeight = 1;
    private int mLogoSeparatorSideMargins = 10;

    private Paint mLogoBackgroundPaint;
    private Paint mSeparatorPaint;
    private Paint mDateTextPaint;
    private int mDateTextSize;
    private Rect mDateTextBounds;

    private OnChildPageChangeListener mEventChangeListener;

    private Paint mPaint;

    private Paint mDesaturatedPaint;

    private FlingRunnable mFlingRunnable;

    /**
     * Scratch rectangles reused by every bitmap draw in a frame; each draw sets the sides it needs
     * before use.
     */
    private RectF mDestBounds;

    private Rect mSourceBounds;

    private Date mTestDate = new Date();

    private Paint mDateBoxPaint;
    private float mDateBoxHeight = 100;
    private float mDateBoxWidth = 33;
    private float mDateBoxCornerRadius = 10;
    private RectF mDateBoxRect;

    private Paint mDateBoxDatePaint;

    private Paint mDateBoxTimePaint;

    private Paint mDateBoxTimeZonePaint;

    private Paint mDateBoxLinePaint;

    private float mDateBoxLineMargin = 10;

    private String mWatchThe;

    private String mNbcBroadcast;

    private String mAt;

    private String mAvailable;

    private String mOnDemand;

    private String mSoon;

    private String mAiredLive;
    /**
     * Width the foreground image is scaled to at full zoom, taken from the device; drawEvent
     * subtracts the logo column width from it while zoomed out.
     */
    private int mForegroundWidth;

    private StringBuilder mStringBuilder = new StringBuilder();

    private DecelerateInterpolator mDecelerateInterpolator;

    private int mTextPaintHeight;

    /**
     * True while simulateSwipe is feeding synthetic events to the pager; onTouchEvent swallows
     * real touches until it ends.
     */
    private boolean mIsSimulatingSwipe;

    private Drawable mFooterDrawable;

    private float mFgTopOffset;

    public OverviewView(Context context) {
        super(context);
        init(null);
    }

    public OverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public OverviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Order matters here. Pixel defaults are converted first, styled attributes may then replace
     * them, and after that the row height and logo width are replaced by values from the screen
     * width, with the date text size scaled by the same ratio. The cache budget at the end divides
     * by mItemHeight, so updateItemHeight must run before it.
     */
    protected void init(AttributeSet attrs) {
        mEventsManager = Manager.getEventsManager();
        mImageManager = Manager.getImageManager();
        mDecelerateInterpolator = new DecelerateInterpolator();
        
        mSourceBounds = new Rect();
        mDestBounds = new RectF();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

        // Zero saturation in the colour matrix makes bitmaps drawn with this paint come out in
        // greyscale.
        mDesaturatedPaint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        ColorFilter filter = new ColorMatrixColorFilter(matrix);
        mDesaturatedPaint.setColorFilter(filter);

        mLogoBackgroundPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        mSeparatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeparatorPaint.setColor(LOGO_SEPARATOR_COLOR);

        mDateTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDateTextPaint.setColor(LOGO_DATE_TEXT_COLOR);
        mDateTextPaint.setTextAlign(Align.CENTER);
        mDateTextSize = dp2px(10);

        // The view is its own gesture listener; the detector is fed from onTouchEvent and reports
        // flings through onFling.
        mGestureDetector = new GestureDetector(getContext(), this);
        mFlingRunnable = new FlingRunnable();
        
        // Defaults are given in dp and converted to pixels here, before attributes that are
        // already in pixels can replace them.
        mLogoSeparatorHeight = dp2px(mLogoSeparatorHeight);
        mLogoSeparatorSideMargins = dp2px(mLogoSeparatorSideMargins);

        mItemMinHeight = dp2px(mItemMinHeight);
        mItemLogoMaxWidth = dp2px(mItemLogoMaxWidth);

        // Attribute values are read in pixels; any attribute that is not set keeps its converted
        // default.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.OverviewView, 0, 0);
            mItemSpacingMax = a.getDimension(R.styleable.OverviewView_itemSpacing, 0f);
            mHeaderHeight = a.getDimensionPixelSize(R.styleable.OverviewView_headerHeight, 0);
            mHeaderImage = a.getDrawable(R.styleable.OverviewView_headerImage);
            mItemMinHeight = a.getDimensionPixelSize(R.styleable.OverviewView_itemMinHeight, mItemMinHeight);
            mItemLogoMaxWidth = a.getDimensionPixelSize(R.styleable.OverviewView_itemLogoMaxWidth, mItemLogoMaxWidth);
            mDateTextSize = a.getDimensionPixelSize(R.styleable.OverviewView_dateTextSize, mDateTextSize);
            mLogoSeparatorHeight = a.getDimensionPixelSize(R.styleable.OverviewView_logoSeparatorHeight, mLogoSeparatorHeight);
            mLogoSeparatorSideMargins = a.getDimensionPixelSize(R.styleable.OverviewView_separatorSideMargins, mLogoSeparatorSideMargins);
            a.recycle();
        }
        
        // Keeps the attribute-derived height so the date text can be rescaled by how much the
        // screen-based height differs. Example: a 200 px attribute height on a 1080 px wide screen
        // becomes (int)(0.2777778 * 1080) = 300 px, so a 20 px date text becomes 30 px.
        int itemMinHeight = mItemMinHeight;
        
        mItemMinHeight = (int) (0.2777778f * Device.getDevice().getScreenWidth());
        // The logo column is 90% of the zoomed-out row height.
        mItemLogoMaxWidth = (int) (0.9f * mItemMinHeight);
        // The compound assignment truncates the scaled size back to an int.
        mDateTextSize *= (float) mItemMinHeight / itemMinHeight;
        
        // getHeight() is still 0 before layout, so at progress 0 this sets mItemHeight to
        // mItemMinHeight and mItemSpacing to the full attribute gap.
        updateItemHeight();
        
        Resources res = getContext().getResources();
        
        mArrowTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mArrowTextPaint.setTextAlign(Align.CENTER);
        setFont(mArrowTextPaint, res.getString(R.string.font_events_prev_next));
        setFont(mDateTextPaint, res.getString(R.string.font_overview_date));

        mDateTextBounds = new Rect();
        mDateTextPaint.setTextSize(mDateTextSize);
        // The bounds of the first four characters cover both cap height and descenders; their
        // height is used to centre the date text under the logo separator.
        mDateTextPaint.getTextBounds("AHgj/", 0, 4, mDateTextBounds);

        mArrowTextPaint.setTextSize(res.getDimension(R.dimen.event_arrow_title_font_size));
        Rect bounds = new Rect();
        // Only the first four characters are measured; their bounds height is the line height used
        // to place the previous event's title under the up arrow.
        mArrowTextPaint.getTextBounds("ABCDEFG", 0, 4, bounds);
        mTextPaintHeight = bounds.height();

        mArrowTextColor = res.getColor(R.color.event_prev_next_text);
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
        
        // Box labels are upper-cased with a fixed locale, so the result does not depend on the
        // device language.
        mWatchThe = getContext().getString(R.string.watch_it_here).toUpperCase(Locale.US);
        mNbcBroadcast = getContext().getString(R.string.or_on_nbc_sports).toUpperCase(Locale.US);
        mAt = getContext().getString(R.string.at).toUpperCase(Locale.US);
        mAvailable = getContext().getString(R.string.available).toUpperCase(Locale.US);
        mOnDemand = getContext().getString(R.string.on_demand).toUpperCase(Locale.US);
        mSoon = getContext().getString(R.string.soon).toUpperCase(Locale.US);
        mAiredLive = getContext().getString(R.string.aired_live).toUpperCase(Locale.US);
        
        mFgTopOffset = dp2px(42);
        
        mDateBoxDatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDateBoxDatePaint.setColor(Color.WHITE);
        setFont(mDateBoxDatePaint, getContext().getString(R.string.font__DinMedium));
        mDateBoxDatePaint.setTextSize(dp2px(12));
        mDateBoxDatePaint.setTextAlign(Align.CENTER);
        
        mDateBoxTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDateBoxTimePaint.setColor(Color.WHITE);
        setFont(mDateBoxTimePaint, getContext().getString(R.string.font__DinMedium));
        mDateBoxTimePaint.setTextSize(dp2px(26));
        mDateBoxTimePaint.setTextAlign(Align.CENTER);
        
        mDateBoxTimeZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDateBoxTimeZonePaint.setColor(Color.WHITE);
        setFont(mDateBoxTimeZonePaint, getContext().getString(R.string.font__DinMedium));
        mDateBoxTimeZonePaint.setTextSize(dp2px(18));
        mDateBoxTimeZonePaint.setTextAlign(Align.CENTER);
        
        mDateBoxLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDateBoxLinePaint.setColor(Color.WHITE);
        mDateBoxLinePaint.setStrokeWidth(dp2px(1));
        
        mDateBoxRect = new RectF();
        mForegroundWidth = Device.getDevice().getForegroundBaseWidth();
        mBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.bg_overview);
        
        // Cache budget in bytes. Rows are ARGB_8888, so each takes 4 bytes per pixel at screen
        // width by mItemMinHeight.
        int maxSize = 0;
        
        Version version = Version.getVersion();
        
        switch(version) {
        // Room for one row per event, plus one more.
        case DELUXE:
            maxSize = (mEventsManager.size() + 1) * Device.getDevice().getScreenWidth() * mItemMinHeight * 4;
            break;
        // Room for roughly as many rows as fit in the screen height. Any version not listed here
        // leaves the budget at 0.
        case PREMIUM:
        case MEDIUM:
            maxSize = Device.getDevice().getScreenWidth() * mItemMinHeight * 4 * (Device.getDevice().getScreenHeight() / mItemHeight) + 2;
            break;
        }
        
        // With a budget, entries are weighed in bytes; without one, the fallback cache below
        // counts entries and holds a single row.
        if (maxSize > 0){
            mDrawingCacheEnabled = true;
            mDrawingCache = new LruCache<Integer, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(Integer key, Bitmap bitmap) {
                    // Weighs a row by its pixel bytes, matching the byte budget above.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }

                @Override
                protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue,
                        Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    // The removed bitmap is parked for reuse by drawEvent instead of being
                    // recycled, and the bitmap parked before it is recycled now, so at most one
                    // removed bitmap is held at a time. This also runs when a put replaces an
                    // existing key.
                    Bitmap old = mLastEvictedBitmap.getAndSet(oldValue);
                    mLastEvictedKey.set(key);
                    
                    if (old != null){
                        old.recycle();
                    }
                }
            };
        } else {
            // This cache has no entryRemoved override, so bitmaps it drops are neither parked for
            // reuse nor recycled here.
            mDrawingCache = new LruCache<Integer, Bitmap>(1);
            mDrawingCacheEnabled = true;
        }
        
        // getLayerType exists only from Honeycomb on; the SDK check short-circuits before
        // isLayerTypeSoftware is reached on older releases.
        mReuseBitmaps = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isLayerTypeSoftware());
        
        // Capacity is counted in entries, one per event.
        mOffHeapCache = new LruCache<Integer, OffHeapBitmap>(mEventsManager.size()) {
            @Override
            protected void entryRemoved(boolean evicted, Integer key, OffHeapBitmap oldValue,
                    OffHeapBitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Frees the native buffer whenever an entry is evicted, removed or replaced.
                oldValue.dispose();
            }
        };
    }
    
    /**
     * Annotated for API 11 because getLayerType was added there; callers must check the SDK level
     * first, as init does.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean isLayerTypeSoftware() {
        return getLayerType() == View.LAYER_TYPE_SOFTWARE;
    }

    public void setOnChildPageChangeListener(OnChildPageChangeListener listener) {
        mEventChangeListener = listener;
    }

    public void setFooterDrawable(Drawable drawable) {
        mFooterDrawable = drawable;
    }
    
    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    public void setTouchReciever(ViewPager reciever) {
        mTouchReciever = reciever;
    }

    /**
     * Interpolates the row height from mItemMinHeight to the view height, and the gap from
     * mItemSpacingMax down to 0. Example: min 200, view 1000 and progress 0.5 give a 600 px row
     * and half the maximum gap.
     */
    private void updateItemHeight() {
        mItemHeight = (int) (mItemMinHeight + mProgress * (getHeight() - mItemMinHeight));
        mItemSpacing = (int) (mItemSpacingMax * (1f-mProgress));
    }

    /**
     * Clamps the value to [0, 1], resizes the rows, pulls mScrollPosY back inside the content if
     * the rows got shorter, then redraws.
     */
    public void setProgress(float progress) {
        mProgress = Math.min(1f, Math.max(0f, progress));
        updateItemHeight();
        mScrollPosY = Math.min(getMaxScrollY(), mScrollPosY);
        invalidate();
    }

    public void setCurrentItem(Section provider, int position) {
        setCurrentItem(provider, position, false);
    }

    /**
     * Moves the zoom target to position and scrolls so that, fully zoomed out, that row sits at
     * mScaleTargetOffsetY. The condition groups as (not OVERVIEW and index changed) or force, so a
     * forced call always runs. The offset is the row's natural position (maxy2), capped at the row
     * centred on screen (maxy3), and raised (maxy1) so the last rows plus footer leave no gap at
     * the bottom. Example: view 1000, rows 200+20, header 100, 10 events, position 5, no padding
     * or footer: maxy1 = -100, maxy2 = 1200, maxy3 = 500, offset 500.
     */
    protected void setCurrentItem(Section provider, int position, boolean force) {
        position = Math.max(0, position);

        if (provider != Section.OVERVIEW && mScaleTargetIndex != position || force) {
            mScaleTargetIndex = position;

            float maxy1 = getHeight() - (Manager.getEventsManager().size() - position) * (mItemMinHeight + mItemSpacingMax) - getPaddingBottom() - getFooterHeight();
            float maxy2 = mHeaderHeight + position * (mItemMinHeight + mItemSpacingMax);
            float maxy3 = (getHeight() + mItemMinHeight) / 2f - mHeaderHeight;
            mScaleTargetOffsetY = (int) Math.max(maxy1, Math.min(maxy2, maxy3));
            // Setting mScrollingX makes getCorrectedScrollPosY derive the scroll from the target
            // instead of from mScrollPosY.
            mScrollingX = true;

            // Also stores the zoomed-out scroll that puts the target at the offset: 5 * 220 + 100
            // - 500 = 600 in the example, clamped by scrollViewY.
            scrollViewY(mScaleTargetIndex * (mItemMinHeight + mItemSpacingMax) + mHeaderHeight - mScaleTargetOffsetY*1);
        }
    }

    /**
     * While zooming, this puts the target row at mScaleTargetOffsetY when progress is 0 and at the
     * top of the view, with the header scrolled off, when progress is 1; rows and gap are resized
     * by progress in between. Otherwise it returns the plain scroll offset.
     */
    private float getCorrectedScrollPosY() {
        return mScrollingX ? mScaleTargetIndex * (mItemHeight + mItemSpacing) + mHeaderHeight
                - (1 - mProgress) * mScaleTargetOffsetY : mScrollPosY;
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            float scrolly = getCorrectedScrollPosY();

            // Index of the first visible row; the header region is not counted.
            int pos = (int) Math.max(0, scrolly - mHeaderHeight) / (mItemHeight + mItemSpacing);
            // Part of the header still on screen; rows start below it.
            float headerHeightScroll = Math.max(0, mHeaderHeight - scrolly);
            
            // Pixels of the first visible row already scrolled above the top edge.
            int spillTop = Math.max(0, (int) (scrolly - mHeaderHeight) % (mItemHeight + mItemSpacing));
            // Rows needed to fill the rest of the view, plus one more if the partly hidden first
            // row leaves space at the bottom. Example: header 200, rows 100+10, scroll 450, view
            // 800: pos = 2, spillTop = 30, max = 8, and 8 * 110 - 30 = 850 covers 800, so rows 2
            // to 9 are drawn.
            int max = (int) ((getHeight() - headerHeightScroll) / (mItemHeight + mItemSpacing) + 1);
            
            if ((mItemHeight + mItemSpacing) * max - spillTop < getHeight() - headerHeightScroll) {
                max++;
            }
            
            max += pos;
            // Capped at the event count, so indices past the end are not requested.
            max = Math.min(mEventsManager.size(), max);

            if (headerHeightScroll > 0f && mHeaderImage != null) {
                drawHeader(canvas);
            }

            // Row tops step by row height plus gap from below the visible header, shifted up by
            // spillTop; the logo column width shrinks from mItemLogoMaxWidth to 0 as progress
            // reaches 1.
            for (int n = pos; n < max; n++) {
                drawEvent(canvas,
                          mImageManager.get(n),
                          mEventsManager.getEventByIndex(n),
                          headerHeightScroll + (mItemHeight + mItemSpacing) * (n - pos) - spillTop,
                          (int) (mItemLogoMaxWidth * (1f - mProgress)),
                          mItemHeight,
                          getWidth(),
                          n);
            }

            // The footer goes directly under the last drawn row.
            drawFooter(canvas, headerHeightScroll + (mItemHeight + mItemSpacing) * (max - pos)
                    - spillTop);

        } else {
            drawEditMode(canvas);
        }
    }

    protected void drawFooter(Canvas canvas, float topOffset) {
        // Skips drawing once the footer's top is below the view; otherwise centres it horizontally
        // at topOffset with its intrinsic size.
        if (mFooterDrawable != null && topOffset > getHeight()) {
            return;
        }

        if (mFooterDrawable != null) {
            mFooterDrawable.setBounds((getWidth() - mFooterDrawable.getIntrinsicWidth()) / 2,
                    (int) topOffset, (getWidth() + mFooterDrawable.getIntrinsicWidth()) / 2,
                    (int) (mFooterDrawable.getIntrinsicHeight() + topOffset));
            mFooterDrawable.draw(canvas);
        }
    }

    protected int getFooterHeight() {
        // Counted by getMaxScrollY, setCurrentItem and the fling limit, so the list can scroll far
        // enough to show the footer.
        return mFooterDrawable != null ? mFooterDrawable.getIntrinsicHeight() : 0;
    }

    protected void drawHeader(Canvas canvas) {
        // The header image is centred in the header band, which scrolls up with the content.
        canvas.save();
        canvas.translate(0, -getCorrectedScrollPosY());
        mHeaderImage.setBounds((int) ((getWidth() - mHeaderImage.getIntrinsicWidth()) / 2f),
                (int) ((mHeaderHeight - mHeaderImage.getIntrinsicHeight()) / 2f),
                (int) ((getWidth() + mHeaderImage.getIntrinsicWidth()) / 2f),
                (int) ((mHeaderHeight + mHeaderImage.getIntrinsicHeight()) / 2f));
        mHeaderImage.draw(canvas);
        canvas.restore();
    }
    
    /**
     * Draws one row at top, with a logo column of width left. When fully zoomed out with caching
     * on, the row is drawn once into a bitmap with its top at 0, and later frames only copy that
     * bitmap. A missing or recycled cache bitmap is restored from the native copy when one of the
     * same size exists, and redrawn otherwise. When zoomed in, or with caching off, the row is
     * drawn straight onto the view canvas.
     */
    protected void drawEvent(Canvas canvas, ImageContainer ic, Event ev, float top, float left,
            float height, float width, int eventIndex) {
        Bitmap backgroundLarge = null;
        Bitmap backgroundSmall = null;
        Bitmap backgroundBlurred = null;
        Bitmap foregroundLarge = null;
        Bitmap foregroundSmall = null;
        Canvas cacheCanvas = canvas;
        // oTop keeps the on-screen top for the final copy, while cTop becomes 0 when drawing into
        // a cache bitmap.
        float oTop = top;
        float cTop = top;
        Bitmap cache = mDrawingCache.get(eventIndex);
        
        if (isFullyZoomedOut() && cache != null) {
            cache.isRecycled();
        }
        
        // When fully zoomed out each event is rendered into a cached bitmap, which is drawn at the end
        if (isFullyZoomedOut() && (cache == null || cache.isRecycled()) && mDrawingCacheEnabled) {
            // Takes the parked bitmap out, so no other row can claim it.
            Bitmap last = mLastEvictedBitmap.getAndSet(null);
            int cw = getWidth();
            int ch = Math.round(height);
            
            // A parked bitmap is reused only when it matches this row's size. Before its pixels
            // are overwritten, they are saved to the native cache under the event it came from,
            // unless a copy is already there.
            if (last != null && last.getWidth() == cw && last.getHeight() == ch) {
                cache = last;
                
                OffHeapBitmap ohPrev = mOffHeapCache.get(mLastEvictedKey.get());
                
                if (ohPrev == null){
                    mOffHeapCache.put(mLastEvictedKey.get(), new OffHeapBitmap(last));
                }
            } else {
                // Otherwise a new bitmap is created and the parked one is recycled.
                cache = Bitmap.createBitmap(cw, ch, Config.ARGB_8888);
                
                if (last != null){
                    last.recycle();
                }
            }
            
            // A native copy of matching size restores the row without drawing it: cacheCanvas
            // stays equal to canvas, which skips the drawing block below. The buffer position is
            // reset so the next restore reads from the start.
            OffHeapBitmap oh = mOffHeapCache.get(eventIndex);
            
            if (oh != null && oh.mWidth == cw && oh.mHeight == ch){
                cache.copyPixelsFromBuffer(oh.mBuffer);
                oh.mBuffer.position(0);
            } else {
                // A copy of the wrong size is dropped; remove already frees it through
                // entryRemoved, and dispose ignores the repeat call.
                if (oh != null){
                    mOffHeapCache.remove(eventIndex);
                    oh.dispose();
                }
                 
                cacheCanvas = new Canvas(cache);
            }
            
            cTop = 0;
            
            // Putting the bitmap may evict other rows, which parks one of them for the next row
            // that needs a bitmap.
            mDrawingCache.put(eventIndex, cache);
        }
        
        // The row is drawn when zoomed in, when a fresh cache canvas must be filled, or when
        // caching is off; a valid or restored cache bitmap skips straight to the copy at the end.
        if (!isFullyZoomedOut() || cacheCanvas != canvas || !mDrawingCacheEnabled) {
            if (ic != null) {
                backgroundSmall = ic.bg_small;
                backgroundLarge = ic.bg_large;
                foregroundSmall = ic.fg_small;
                foregroundLarge = ic.fg_large;
                backgroundBlurred = ic.bg_blurred;
            }
            
            Bitmap background = null;
            
            // Large images are used once progress reaches 0.7 for the background and 0.8 for the
            // foreground, provided they are loaded.
            if (mProgress >= 0.7f && backgroundLarge != null) {
                background = backgroundLarge;
            } else {
                background = backgroundSmall;
            }
            
            Bitmap foreground = null;
            
            if (mProgress >= 0.8f && foregroundLarge != null) {
                foreground = foregroundLarge;
            } else {
                foreground = foregroundSmall;
            }
    
            // Nothing is drawn for the row unless a usable background and its blurred version are
            // both present.
            if (background != null && !background.isRecycled() && mDestBounds != null && mSourceBounds != null
                    && backgroundBlurred != null && !backgroundBlurred.isRecycled()) {
                // ic.height / ic.width is the aspect ratio applied to the background's on-screen
                // width.
                float ar = (float) ic.height/ic.width;
                
                // Source width goes from the full bitmap width at progress 0 to the part matching
                // the view's aspect at progress 1, and the source is trimmed equally top and
                // bottom to match the row height. Example: bitmap 1000x500, view 400x800, ar 0.5,
                // row 100 at progress 0: scale 0.625, right 1000, w 400, bgHeight 200, crop (500 -
                // 2.5 * 100) / 2 = 125, so source rows 125 to 375 are shown.
                float scale = (float) background.getHeight() / getHeight();
                float overflowMax = background.getWidth() - getWidth() * scale;
                mSourceBounds.left = 0;
                mSourceBounds.right = (int) (getWidth() * scale + (1 - mProgress) * overflowMax);
         
                float w = (float) getWidth() / mSourceBounds.right * background.getWidth();
                
                int bgHeight = (int) (w * ar);
                
                int cropHeight = (int) ((background.getHeight() - (float)background.getHeight()/bgHeight*height)/2f);
                
                mDestBounds.left = 0;
                mDestBounds.right = getWidth();
                mDestBounds.top = cTop;
                mDestBounds.bottom = cTop +height;
                mSourceBounds.top = cropHeight;
                mSourceBounds.bottom = background.getHeight() - cropHeight;
                
                // Disabled events are drawn through the zero-saturation paint, so they appear
                // grey.
                cacheCanvas.drawBitmap(background, mSourceBounds, mDestBounds, (ev != null && ev.isDisabled() ? mDesaturatedPaint : mPaint));
        
                // Dark overlay over the image area right of the logo column, with alpha going from
                // 0x4c at progress 0 down to 0 at progress 1.
                int overlayAlpha = (int) (0x00 + 0x4c * (1f - mProgress));
                mLogoBackgroundPaint.setColor(overlayAlpha << 24);
                
                cacheCanvas.drawRect(left, cTop, getWidth(), cTop + height, mLogoBackgroundPaint);
                
                
                // The blurred image gets the same cropping, and then its source width is cut by
                // left / width so the logo column shows the left slice of it.
                scale = (float) backgroundBlurred.getHeight() / getHeight();
                overflowMax = backgroundBlurred.getWidth() - getWidth() * scale;
                mSourceBounds.left = 0;
                mSourceBounds.right = (int) (getWidth() * scale + (1 - mProgress) * overflowMax);
         
                bgHeight = (int) ((float) getWidth() / mSourceBounds.right * backgroundBlurred.getWidth() * ar);
                
                cropHeight = (int) ((backgroundBlurred.getHeight() - (float)backgroundBlurred.getHeight()/bgHeight*height)/2f);
                
                mDestBounds.left = 0;
                mDestBounds.right = left;
                mDestBounds.top = cTop;
                mDestBounds.bottom = cTop + height;
                mSourceBounds.top = cropHeight;
                mSourceBounds.bottom = backgroundBlurred.getHeight() - cropHeight;
                mSourceBounds.right *= left / getWidth();

                // The blurred column fades out with zoom; mPaint's alpha is restored right after,
                // because the same paint draws the logo and foreground.
                mPaint.setAlpha((int) (255 * (1f - mProgress)));
                
                cacheCanvas.drawBitmap(backgroundBlurred, mSourceBounds, mDestBounds, (ev != null && ev.isDisabled() ? mDesaturatedPaint : mPaint));
                mPaint.setAlpha(255);
                
                EventsManager em = Manager.getEventsManager();
                Event e = em.getEventByIndex(eventIndex);
                
                // Event colour tint over the logo column. Its alpha goes from 0x99 zoomed out to
                // 0x33 at full zoom and is OR-ed into the top byte of the colour.
                overlayAlpha = (int) (0x33 + 0x66 * (1f - mProgress));
                mLogoBackgroundPaint.setColor(e.getDarkOverlayColor() | (overlayAlpha << 24));

                cacheCanvas.drawRect(0, cTop, left, cTop + height, mLogoBackgroundPaint);
        
                if (ic.logo != null && !ic.logo.isRecycled()) {
                    // logoScale is 1 at the zoomed-out height and below 1 as rows grow, so
                    // dividing by it enlarges the logo, separator and date with the row. Example:
                    // min 200 and row 400 give 0.5, which doubles them.
                    float logoScale = mItemMinHeight / height;
                    float marginRight = (mItemLogoMaxWidth - ic.logo.getWidth()) / 2f;
                    // The separator sits at 70% of the row height; the logo is centred vertically
                    // above it and horizontally in a column of mItemLogoMaxWidth ending at left.
                    float separatorOffset = height * 0.7f;
                    float logoCy = cTop + (separatorOffset - ic.logo.getHeight()/logoScale) / 2f;
                    float separatorMargin = mLogoSeparatorSideMargins / logoScale;
        
                    mDestBounds.left = left - marginRight / logoScale - ic.logo.getWidth()/logoScale;
                    mDestBounds.right = left - marginRight / logoScale;
                    mDestBounds.bottom = logoCy + ic.logo.getHeight()/logoScale;
                    mDestBounds.top = logoCy;
        
                    mSourceBounds.right = ic.logo.getWidth();
                    mSourceBounds.top = 0;
                    mSourceBounds.bottom = ic.logo.getHeight();
                    mSourceBounds.left = 0;
                    
                    // The date text is scaled around its own anchor, which is centred in the band
                    // under the separator, so its size grows with the row like the logo.
                    cacheCanvas.save();
                    cacheCanvas.scale(1f/logoScale, 1f/logoScale, left - mItemLogoMaxWidth / logoScale / 2f,
                            cTop + separatorOffset
                            + (height - separatorOffset + mDateTextBounds.height()) / 2f);
                    cacheCanvas.drawText(Util.formatEventShortDateTime(e.getLiveDate()), left - mItemLogoMaxWidth / logoScale / 2f,
                            cTop + separatorOffset
                            + (height - separatorOffset + mDateTextBounds.height()) / 2f,
                            mDateTextPaint);
                    cacheCanvas.restore();
                   
                    // The separator spans the column width minus both side margins and ends
                    // separatorMargin before left.
                    cacheCanvas.drawRect(left - separatorMargin - (mItemLogoMaxWidth - mLogoSeparatorSideMargins * 2)/logoScale, cTop + separatorOffset,
                                    left - separatorMargin
                                     , cTop + separatorOffset + mLogoSeparatorHeight / logoScale, mSeparatorPaint);
                    
                    cacheCanvas.drawBitmap(ic.logo, mSourceBounds, mDestBounds, mPaint);
                }
        
                // Arrows and the foreground are clipped to the row area right of the logo column.
                cacheCanvas.save();
                cacheCanvas.clipRect(left, cTop, width, cTop + height);
        
                // Arrows and state boxes appear only while zoomed in.
                if (!isFullyZoomedOut()) {
                    drawArrows(cacheCanvas, eventIndex, cTop, left, height, width - left);
                }

                if (foreground != null) {
                    mSourceBounds.top = 0;
                    mSourceBounds.left = 0;
                    mSourceBounds.right = foreground.getWidth();
                    mSourceBounds.bottom = foreground.getHeight();
                    // The foreground keeps its aspect ratio at width mForegroundWidth - left and
                    // is centred on the view. Its top is placed above the row top by the larger of
                    // two upward offsets. Example: frontHeight 600 and row 400 give min(-181.8,
                    // -332.2) = -332.2 px above cTop, so its upper part is clipped away.
                    ar = (float) foreground.getHeight() / foreground.getWidth();
                    float frontHeight = (mForegroundWidth - left) * ar;
                    mDestBounds.top = Math.min(-(frontHeight) * 0.3030303f,
                            -(frontHeight) + 0.11294766f * frontHeight + mItemHeight / 2f) + cTop;
                    mDestBounds.left = (width - mForegroundWidth) / 2f + left;
                    mDestBounds.right = width - (width - mForegroundWidth) / 2f;
                    mDestBounds.bottom = mDestBounds.top + (mForegroundWidth - left) * ar;
        
                    cacheCanvas.drawBitmap(foreground, mSourceBounds, mDestBounds, mPaint);
                }
                cacheCanvas.restore();
            }
        }
        
        if (isFullyZoomedOut() && cache != null) {
            // Zoomed out, the row's cache bitmap is copied to the view at the row's on-screen top.
            mSourceBounds.top = 0;
            mSourceBounds.left = 0;
            mSourceBounds.right = cache.getWidth();
            mSourceBounds.bottom = cache.getHeight();
            mDestBounds.left = 0;
            mDestBounds.right = getWidth();
            mDestBounds.top = oTop;
            mDestBounds.bottom = oTop + height;
            canvas.drawBitmap(cache, mSourceBounds, mDestBounds, mPaint);
        }
    }

    /**
     * Positions here are relative to the row centre cy minus half the view height, which is the
     * view top when the row fills the view. Draws an up arrow with the previous title when there
     * is a previous event, a state-specific control in the middle, and a down arrow with the next
     * title when there is a next event.
     */
    private void drawArrows(Canvas canvas, int position, float top, float left, float height,
            float width) {
        EventsManager em = Manager.getEventsManager();
        float cy = top + height / 2f;

        if (position > 0) {
            mArrowUpDrawable.setBounds(
                (int) ((width - mArrowUpDrawable.getIntrinsicWidth()) / 2f + left),
                (int) (cy - getHeight() / 2f + mArrowMarginTop),
                (int) ((mArrowUpDrawable.getIntrinsicWidth() + width) / 2f + left),
                (int) (cy - getHeight() / 2f + mArrowMarginTop + mArrowDownDrawable
                        .getIntrinsicHeight()));
            mArrowUpDrawable.setAlpha(255);
            mArrowUpDrawable.draw(canvas);
            mArrowTextPaint.setColor(mArrowTextColor);
            // The previous title's baseline sits one more top margin and one text line below the
            // arrow.
            canvas.drawText(em.getEventByIndex(position - 1).getTitleUpperCase(), width / 2f + left,
                    cy - getHeight() / 2f + mArrowMarginTop * 2 + mArrowDownDrawable.getIntrinsicHeight()
                            + mTextPaintHeight, mArrowTextPaint);
        }

        // Disabled events get no middle control. The watch and launch buttons fade in over the
        // last 20% of zoom; for example, progress 0.9 gives alpha (0.1 / 0.2) * 255 = 127.
        Event e = em.getEventByIndex(position);

        if (e != null) {
            if (!e.isDisabled()) {
                switch (e.getState()) {
                    case BEFORE_DVB:
                        drawDateBox(canvas, e, left, width, top, height);
                        break;
                    case DVB_WITH_VIDEO:
                    case VOD_WITH_VIDEO:
                        // Buttons are centred horizontally and on the point 0.7305936 of the row
                        // height down.
                        mWatchNowDrawable.setBounds(
                                (int) ((width - mWatchNowDrawable.getIntrinsicWidth()) / 2f + left),
                                (int) (top + height * 0.7305936f - mWatchNowDrawable
                                        .getIntrinsicHeight() / 2f),
                                (int) ((mWatchNowDrawable.getIntrinsicWidth() + width) / 2f + left),
                                (int) (top + height * 0.7305936f + mWatchNowDrawable
                                        .getIntrinsicHeight() / 2f));
                        mWatchNowDrawable.setAlpha((int) (Math.max(0, mProgress - 0.8f) / 0.2f * 255));
                        mWatchNowDrawable.draw(canvas);
                        break;
                    case DVB_NO_VIDEO:
                        mLaunchSecondScreenDrawable.setBounds((int) ((width - mLaunchSecondScreenDrawable
                                .getIntrinsicWidth()) / 2f + left), (int) (top + height * 0.7305936f
                                - mLaunchSecondScreenDrawable.getIntrinsicHeight() / 2f),
                                (int) ((mLaunchSecondScreenDrawable.getIntrinsicWidth() + width) / 2f + left),
                                (int) (top + height * 0.7305936f
                                        + mLaunchSecondScreenDrawable.getIntrinsicHeight() / 2f));
                        
                        mLaunchSecondScreenDrawable.setAlpha((int) (Math.max(0, mProgress - 0.8f) / 0.2f * 255));
                        mLaunchSecondScreenDrawable.draw(canvas);
                        break;
                    case VOD_NO_VIDEO:
                    case BETWEEN_DVB_AND_VOD:
                        drawSoonAvaiableOnDemandBox(canvas, e, left, width, top, height);
                        break;
                }
            }
        }

        // The down arrow is placed up from the row bottom (cy plus half the view height) by the
        // bottom margin, with the next title drawn above it.
        if (position < em.size() - 1) {
            mArrowDownDrawable.setBounds(
                    (int) ((width - mArrowDownDrawable.getIntrinsicWidth()) / 2f + left),
                    (int) (getHeight() / 2f + cy - mArrowDownDrawable.getIntrinsicHeight() - mArrowMarginBottom),
                    (int) ((mArrowDownDrawable.getIntrinsicWidth() + width) / 2f + left), 
                    (int) (getHeight() / 2f + cy - mArrowMarginBottom));
            mArrowDownDrawable.setAlpha(255);
            mArrowDownDrawable.draw(canvas);
            mArrowTextPaint.setColor(mArrowTextColor);
            
            canvas.drawText(em.getEventByIndex(position + 1).getTitleUpperCase(), width / 2f + left,
                    getHeight() / 2f + cy
                            - mArrowDownDrawable.getIntrinsicHeight()
                            - mArrowMarginBottom - mArrowMarginTop, mArrowTextPaint);
        }
    }

    private void drawSoonAvaiableOnDemandBox(Canvas canvas, Event e, float left, float width, float top,
            float height) {
        // Returns early while the fade-in alpha truncates to 0, which holds up to a little past
        // progress 0.8. The box itself is drawn at 45% of that alpha.
        int dateAlpha = (int) (Math.max(0, mProgress - 0.8f) / 0.2f * 255);
        
        if (dateAlpha == 0)
        {
            return;
        }
        
        // The box is centred on the point 0.74520546 of the row height down; each text row and the
        // line sit at fixed fractions of the box height from its top.
        float cyRatio = 0.74520546f;
        
        mDateBoxPaint.setAlpha((int) (Math.max(0, mProgress - 0.8f) / 0.2f * 255 * 0.45f));
        
        mDateBoxRect.left = (width-mDateBoxWidth)/2f + left;
        mDateBoxRect.top = top + cyRatio*height - mDateBoxHeight/2f;
        mDateBoxRect.right = (mDateBoxWidth + width)/2f + left;
        mDateBoxRect.bottom = top + cyRatio*height + mDateBoxHeight/2f;
        
        canvas.drawRoundRect(mDateBoxRect, mDateBoxCornerRadius, mDateBoxCornerRadius, mDateBoxPaint);
        
        mDateBoxDatePaint.setAlpha(dateAlpha);
        
        canvas.drawText(mAiredLive + " " + Util.formatEventShortDate(e.getLiveDate(), true), width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.21674877f, mDateBoxDatePaint);
        
        mDateBoxTimePaint.setAlpha(dateAlpha);
        mDateBoxLinePaint.setAlpha(dateAlpha);
        
        canvas.drawLine((width-mDateBoxWidth)/2f + left + mDateBoxLineMargin, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.30541873f, left + width - ((width-mDateBoxWidth)/2f + mDateBoxLineMargin), top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.30541873f, mDateBoxLinePaint);
        
        mDateBoxTimeZonePaint.setAlpha(dateAlpha);
        canvas.drawText(mAvailable, width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight*0.5123153f, mDateBoxTimeZonePaint);
        canvas.drawText(mOnDemand, width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight*0.6896552f, mDateBoxTimeZonePaint);
        canvas.drawText(mSoon, width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight*0.8669951f, mDateBoxTimeZonePaint);
    }

    private void drawDateBox(Canvas canvas, Event e, float left, float width, float top, float height) {
        // Uses the same fade and box placement as drawSoonAvaiableOnDemandBox, with two label
        // lines, the short date in the large paint, the at label between two lines, and the time
        // with time zone at the bottom.
        int dateAlpha = (int) (Math.max(0, mProgress - 0.8f) / 0.2f * 255);
        
        if (dateAlpha == 0)
        {
            return;
        }
        
        float cyRatio = 0.74520546f;
        
        mDateBoxPaint.setAlpha((int) (Math.max(0, mProgress - 0.8f) / 0.2f * 255 * 0.45f));
       
        mDateBoxRect.left = (width-mDateBoxWidth)/2f + left;
        mDateBoxRect.top = top + cyRatio*height - mDateBoxHeight/2f;
        mDateBoxRect.right = (mDateBoxWidth + width)/2f + left;
        mDateBoxRect.bottom = top + cyRatio*height + mDateBoxHeight/2f;
        
        canvas.drawRoundRect(mDateBoxRect, mDateBoxCornerRadius, mDateBoxCornerRadius, mDateBoxPaint);
        
        mDateBoxDatePaint.setAlpha(dateAlpha);
        
        // The gap in the divider line is the at label's width plus half a line margin on each
        // side.
        float atWidth = mDateBoxDatePaint.measureText(mAt);
        
        canvas.drawText(mWatchThe, width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.21674877f, mDateBoxDatePaint);
        canvas.drawText(mNbcBroadcast, width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.3448276f, mDateBoxDatePaint);
        
        mDateBoxTimePaint.setAlpha(dateAlpha);
        
        canvas.drawText(Util.formatEventShortDate(e.getLiveDate(), true), width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.5566502f, mDateBoxTimePaint);
        
        canvas.drawText(mAt, width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.6896552f, mDateBoxDatePaint);
        
        mDateBoxTimeZonePaint.setAlpha(dateAlpha);
        
        canvas.drawText(Util.formatEventTime(e.getLiveDate()) + " " + Util.formatEventTimeZone(e.getLiveDate()), width/2f + left, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.85714287f, mDateBoxTimeZonePaint);
        
        mDateBoxLinePaint.setAlpha(dateAlpha);
        
        canvas.drawLine((width-mDateBoxWidth)/2f + left + mDateBoxLineMargin, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.6502463f, width/2f + left - atWidth/2f - mDateBoxLineMargin/2f, top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.6502463f, mDateBoxLinePaint);
        canvas.drawLine(mDateBoxLineMargin/2f + (width/2f+left + atWidth/2f), top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.6502463f, left + width - ((width-mDateBoxWidth)/2f + mDateBoxLineMargin), top + cyRatio*height - mDateBoxHeight/2f + mDateBoxHeight * 0.6502463f, mDateBoxLinePaint);
    }

    protected void drawEditMode(Canvas canvas) {
        // Placeholder for layout previews: a black background, white diagonals, and the class name
        // with the view size in a central box.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        p.setColor(0xffffffff);
        p.setTextAlign(Align.CENTER);
        p.setTextSize(30f);
        canvas.drawColor(0xff000000);

        canvas.drawLine(0, 0, getWidth(), getHeight(), p);
        canvas.drawLine(getWidth(), 0, 0, getHeight(), p);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        p.setColor(0xff000000);
        canvas.drawRect(cx - 100f, cy - 50f, cx + 100f, cy + 50f, p);
        p.setColor(0xffffffff);

        canvas.drawText(OverviewView.class.getSimpleName(), cx, cy, p);

        canvas.drawText(String.format("%dx%d", getWidth(), getHeight()), cx, p.getTextSize() + cy,
                p);
    }

    /**
     * Picks the row under y as the zoom target, clamped to valid indices, and records that row's
     * on-screen top so getCorrectedScrollPosY starts from where the row is now. Example: scroll
     * 300, header 100, rows 200+20, y 450: index (300 + 450 - 100) / 220 = 2, offset 2 * 220 - 300
     * + 100 = 240. The listener then hears a scroll and a selection for the overview section.
     */
    private void setScaleTarget(float currentListPosY) {
        mScaleTargetIndex = Math.min(mEventsManager.size() - 1, Math.max(0,
                (int) (mScrollPosY + currentListPosY - mHeaderHeight) / (mItemHeight + mItemSpacing)));

        mScaleTargetOffsetY = (int) ((mItemHeight + mItemSpacing) * mScaleTargetIndex - mScrollPosY + mHeaderHeight);

        if (mEventChangeListener != null) {
            mEventChangeListener.onPageScrolled(Section.OVERVIEW, mScaleTargetIndex, 0, 0);
            mEventChangeListener.onPageSelected(Section.OVERVIEW, mScaleTargetIndex);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize, the forced setCurrentItem recomputes the target offset and scroll for
        // the new height.
        setCurrentItem(Section.EVENTS, mScaleTargetIndex, true);
    }

    private boolean isFullyZoomedOut() {
        // Progress at or below 0.0001 counts as fully zoomed out, which is when the row cache is
        // used.
        return mProgress <= 0.0001f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsSimulatingSwipe) {
            return true;
        }

        if (mTouchable || mScrollingX) {
            float distX = mPositionX - event.getX();
            float distY = mPositionY - event.getY();
            mPositionY = event.getY();
            mPositionX = event.getX();

            MotionEvent mev = null;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isFullyZoomedOut()) {
                        // Folds the zoom-derived scroll into mScrollPosY before clearing
                        // mScrollingX, so the list does not jump when getCorrectedScrollPosY
                        // switches back.
                        mScrollPosY = this.getCorrectedScrollPosY();
                        mScrollingY = false;
                        mScrollingX = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                
                    // The first move locks the direction. A horizontal start also stops any fling,
                    // fixes the zoom target under the finger and sends the pager a synthetic down
                    // event at y 0.
                    if (!mScrollingX && !mScrollingY) {
                        if (Math.abs(distX) > Math.abs(distY)) {
                            mScrollingX = true;
                            mFlingRunnable.stop();
                            setScaleTarget(mPositionY);
                            
                            mev = MotionEvent.obtain(event);
                            mev.setAction(MotionEvent.ACTION_DOWN);
                            mev.setLocation(event.getX(), 0);
                            
                            if (mTouchReciever != null) {
                                mTouchReciever.onTouchEvent(mev);
                            }
                        } else {
                            mScrollingY = true;
                        }
                    }
                    break;
            }
    
            // A fling is handled by the detector; otherwise a vertical move scrolls the list by
            // distY.
            boolean consumed = mGestureDetector.onTouchEvent(event);
    
            if (mScrollingY && !consumed && event.getAction() == MotionEvent.ACTION_MOVE) {
                scrollViewY(distY);
            }
    
            // While zooming, each event is forwarded to the pager with y set to 0.
            if (mScrollingX && mTouchReciever != null) {
                mev = MotionEvent.obtain(event);
                mev.setLocation(event.getX(), 0);
                mTouchReciever.onTouchEvent(mev);
            }
    
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
    
            // Returning true keeps the rest of the touch stream coming to this view.
            return true;
        } else {
            return false;
        }
    }

    protected void scrollViewY(float deltaY) {
        // Adds deltaY to the scroll, bounds the result by 0 and getMaxScrollY(), and redraws.
        mScrollPosY = Math.min(getMaxScrollY(), Math.max(0, mScrollPosY + deltaY));
        invalidate();
    }

    protected void scrollViewX(float deltaX) {
        // Converts a horizontal distance into progress: a drag across the full view width moves
        // progress by 1.
        setProgress(mProgress + deltaX / getWidth());
        invalidate();
    }

    protected int getMaxScrollY() {
        // Content height (rows, header, bottom padding and footer) minus the view height.
        return (mItemHeight + mItemSpacing) * mEventsManager.size() + mHeaderHeight + getPaddingBottom()
                - getHeight() + getFooterHeight();
    }

    @Override
    public void scrollBy(int x, int y) {
        // Only the vertical part is used, and it goes through the custom scroll offset rather than
        // View scrolling.
        scrollViewY(y);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch halts a running fling.
        mFlingRunnable.stop();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The negated velocity makes an upward fling scroll the content forward.
        mFlingRunnable.startUsingVelocity((int) -velocityY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Turns a tap into a synthetic right-to-left drag over 450 ms, at the tap's y, across the
        // full width plus the pager margins.
        simulateSwipe(e.getY(), e.getY(), getWidth() + mTouchReciever.getPageMargin(), -mTouchReciever.getPageMargin(), 450);
        return true;
    }

    /**
     * Drives a Scroller and applies the change in its position each frame through scrollViewY.
     */
    private class FlingRunnable implements Runnable {
        private int mLastFlingY;
        private Scroller mScroller;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Drops a pending frame, so only one chain of posts runs.
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0)
                return;

            startCommon();
            // Starting at Integer.MAX_VALUE for negative velocities gives the scroller room to
            // move down from its start; the scroll range is enforced by scrollViewY, not by the
            // scroller.
            int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0,
                    Integer.MAX_VALUE);
            post(this);
        }

        private void endFling() {
            mScroller.forceFinished(true);
        }

        public void stop() {
            removeCallbacks(this);
            endFling();
        }

        @Override
        public void run() {
            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int y = scroller.getCurrY();
            int delta = mLastFlingY - y;

            // Each frame moves at most one content-area height, minus one pixel.
            if (delta > 0) {
                delta = Math.min(getHeight() - getPaddingTop() - getPaddingBottom() - 1 - getFooterHeight(), delta);
            } else {
                delta = Math.max(-(getHeight() - getPaddingTop() - getPaddingBottom() - 1 - getFooterHeight()),
                        delta);
            }

            // delta is the old position minus the new one, so it is negated before scrolling.
            scrollViewY(-delta);

            // Reposts while the scroller is still running; otherwise it forces the scroller
            // finished.
            if (more) {
                mLastFlingY = y;
                post(this);
            } else {
                endFling();
            }
        }
    }

    private void setFont(Paint p, String font) {
        Typeface typeface = TypefaceHelper.getTypeface(getContext(), font);

        // Keeps the paint's current typeface when the helper returns null.
        if (typeface != null) {
            p.setTypeface(typeface);
        }
    }

    private int dp2px(float dp) {
        // Adds 0.5 before truncating, to round to the nearest pixel; for example, 10 dp at density
        // 2.75 gives 27.5, which becomes 28.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext()
                .getResources()
                .getDisplayMetrics()) + 0.5f);
    }
    
    private void simulateSwipe(final float startY, final float stopY, final float startX, final float stopX,
            final int durationMillis) {
        // Feeds the pager a down event, then moves posted once per frame along a decelerating path
        // from start to stop, ending with an up event once the duration has elapsed. The down time
        // is set 100 ms in the past.
        mIsSimulatingSwipe = true;
        long delay = 100;
        final long downTime = SystemClock.uptimeMillis() - delay;
        final long start = SystemClock.elapsedRealtime();
        
        // Same setup as a real horizontal drag: zoom mode on, fling stopped, and the target picked
        // at startY.
        mScrollingX = true;
        mFlingRunnable.stop();
        setScaleTarget(startY);

        final MotionEvent ev = MotionEvent.obtain(downTime, downTime + delay,
                MotionEvent.ACTION_DOWN, startX, startY, 0);
        
        if (mTouchReciever != null) {
            mTouchReciever.onTouchEvent(ev);
            ((RedBullViewPager) mTouchReciever).ignoreNextUpEvent();
        }

        post(new Runnable() {
            @Override
            public void run() {
                // Fraction of the duration elapsed, clamped to 1 and eased by the decelerate
                // interpolator; the coordinates move from start toward stop by that fraction.
                float t = mDecelerateInterpolator.getInterpolation(
                        Math.min(1, (float) (SystemClock.elapsedRealtime() - start)
                                / durationMillis));
                
                float dx = Math.abs(startX - stopX) * t;
                float dy = Math.abs(startY - stopY) * t;
                MotionEvent ev = MotionEvent.obtain(downTime,
                        SystemClock.uptimeMillis(), t >= 1f ? MotionEvent.ACTION_UP
                                : MotionEvent.ACTION_MOVE, startX > stopX ? startX - dx : startX
                                + dx, startY > stopY ? startY - dy : startY + dy, 0);

                if (mTouchReciever != null) {
                    mTouchReciever.onTouchEvent(ev);
                }

                // Reposting continues the animation; at the end, real touches are accepted again.
                if (t < 1f) {
                    post(this);
                } else {
                    mIsSimulatingSwipe = false;
                }
            }
        });
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
    
    // Copy of a bitmap's pixels kept in native memory
    private static class OffHeapBitmap {
        /**
         * Size of the source bitmap, which drawEvent compares with the target bitmap before
         * restoring pixels into it.
         */
        private final int mWidth;
        private final int mHeight;
        private final ByteBuffer mBuffer;
        
        private final Object mLock = new Object();
        private boolean mDisposed = false;
        
        public OffHeapBitmap(Bitmap bitmap) {
            mWidth  = bitmap.getWidth();
            mHeight = bitmap.getHeight();
            // Sized to the bitmap's row bytes times its height, which is the full pixel data.
            mBuffer = NativeBuffer.allocNativeBuffer(bitmap.getRowBytes()*bitmap.getHeight());
            
            bitmap.copyPixelsToBuffer(mBuffer);
            // Rewinds after the copy, so copyPixelsFromBuffer later reads from the start.
            mBuffer.position(0);
        }
        
        /**
         * Frees the buffer only once; the lock and flag make later or concurrent calls do nothing.
         */
        public void dispose() {
            synchronized (mLock) {
                if (!mDisposed) {
                    NativeBuffer.freeNativeBuffer(mBuffer);
                    mDisposed = true;
                }
            }
        }
        
        @Override
        protected void finalize() throws Throwable {
            // Frees the buffer on collection if nothing disposed of it first.
            dispose();
            
            super.finalize();
        }
    }
}
