package com.renvato.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.View;

import com.renvato.R;
import com.renvato.app.util.TypefaceHelper;
import com.renvato.app.widget.drawable.ClockDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple timeline view with a date and clock indicator
 *
 * @category widget
 */
public class TimelineView extends View {

    // shorthands
    private static final boolean FILL_NOTCH_ON_ZOOM_OUT = true;

    // constant formatter
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");

    // internal drawing paints
    private Paint mBgPaint, mTextPaint, mLinePaint, mIndicatorPaint;

    // internal drawing paths
    private Path mNotchPath, mIndicatorPath;

    // current values, internal state
    private float mProgress, mZoom = 0;
    private int mTextHeight;
    private String mDate = ""; // formatted date
    private ClockDrawable mClock;

    // dimensions

    // spacing between lines
    private float mSpacingMin = 5;
    /**
     * The float dimension defaults in this block are in dp and are turned into pixels by init.
     */
    private float mSpacingMax = 9.5f;

    // widths of notch
    private float mWidthLarge = 15;
    private float mWidthSmall = 10.5f;

    // indicator details
    private float mIndicatorHeight = 20;
    private float mIndicatorPointerWidth = 8.5f;
    private float mIndicatorBodyWidth = 52;
    private float mIndicatorMargin = 2.5f;

    // small notch details
    private float mNotchWidth = 4;
    private float mNotchHeight = 9;

    // line widths
    private float mLineWidthLargeZoomed = 9;
    private float mLineWidthSmallZoomed = 5.5f;
    private float mLineWidthLarge = 7;
    private float mLineWidthSmall = 4.5f;

    // alpha values
    private int mBgMinAlpha = 25;
    /**
     * Alpha values are on the 0 to 255 scale and are blended by the zoom factor in setZoom.
     */
    private int mBgMaxAlpha = 127;
    private int mLineMinAlpha = 51;
    private int mLineMaxAlpha = 127;

    // color values
    private int mBgColor = 0x7f000000;
    /**
     * Colors are ARGB. The default background is black at about half alpha.
     */
    private int mTextColor = 0xffffffff;
    private int mLineColor = 0x7fffffff;

    /**
     * Constructor to use when creating the view from code.
     *
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public TimelineView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @see #View(Context, AttributeSet, int)
     */
    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            The default style to apply to this view. If 0, no style will
     *            be applied (beyond what is included in the theme). This may
     *            either be an attribute resource, whose value will be retrieved
     *            from the current theme, or an explicit style resource.
     * @see #View(Context, AttributeSet)
     */
    public TimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Initialize the whole class based on the attributes, assets and context.
     *
     * @param attrs
     *            The AttributeSet used when instantiating this view or null in
     *            case you just want default values.
     */
    @SuppressLint("NewApi")
    private void init(AttributeSet attrs) {

        // convert the default values to pixels, which are in here because
        // they are explained in DPs
        mSpacingMax = dp2px(mSpacingMax);
        mSpacingMin = dp2px(mSpacingMin);
        mWidthLarge = dp2px(mWidthLarge);
        mWidthSmall = dp2px(mWidthSmall);
        mIndicatorHeight = dp2px(mIndicatorHeight);
        mIndicatorPointerWidth = dp2px(mIndicatorPointerWidth);
        mIndicatorBodyWidth = dp2px(mIndicatorBodyWidth);
        mIndicatorMargin = dp2px(mIndicatorMargin);
        mNotchWidth = dp2px(mNotchWidth);
        mNotchHeight = dp2px(mNotchHeight);
        mLineWidthLargeZoomed = dp2px(mLineWidthLargeZoomed);
        mLineWidthSmallZoomed = dp2px(mLineWidthSmallZoomed);
        mLineWidthLarge = dp2px(mLineWidthLarge);
        mLineWidthSmall = dp2px(mLineWidthSmall);

        // A null set comes only from the code constructor and keeps the pixel defaults.
        if (attrs != null) {
            // Load attributes
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.TimelineView, 0, 0);

            mBgColor = a.getColor(R.styleable.TimelineView_background,
                    mBgColor);
            mTextColor = a.getColor(R.styleable.TimelineView_textColor,
                    mTextColor);
            mLineColor = a.getColor(R.styleable.TimelineView_lineColor,
                    mLineColor);
            mSpacingMax = a.getDimension(
                    R.styleable.TimelineView_lineSpacing,
                    mSpacingMax);
            mSpacingMin = a.getDimension(
                    R.styleable.TimelineView_lineSpacing,
                    mSpacingMin);
            mWidthLarge = a
                    .getDimension(
                            R.styleable.TimelineView_notchWidthLarge,
                            mWidthLarge);
            mWidthSmall = a
                    .getDimension(
                            R.styleable.TimelineView_notchWidthSmall,
                            mWidthSmall);
            mIndicatorHeight = a
                    .getDimension(
                            R.styleable.TimelineView_indicatorHeight,
                            mIndicatorHeight);
            mIndicatorPointerWidth = a
                    .getDimension(
                            R.styleable.TimelineView_indicatorPointerWidth,
                            mIndicatorPointerWidth);
            mIndicatorBodyWidth = a
                    .getDimension(
                            R.styleable.TimelineView_indicatorBodyWidth,
                            mIndicatorBodyWidth);
            mIndicatorMargin = a
                    .getDimension(
                            R.styleable.TimelineView_indicatorMargin,
                            mIndicatorMargin);
            mNotchWidth = a.getDimension(
                    R.styleable.TimelineView_notchPointerWidth,
                    mNotchWidth);
            mNotchHeight = a.getDimension(
                    R.styleable.TimelineView_notchPointerHeight, mNotchHeight);
            mLineWidthLargeZoomed = a
                    .getDimension(
                            R.styleable.TimelineView_lineWidthLargeZoomed,
                            mLineWidthLargeZoomed);
            mLineWidthSmallZoomed = a
                    .getDimension(
                            R.styleable.TimelineView_lineWidthSmallZoomed,
                            mLineWidthSmallZoomed);
            mLineWidthLarge = a
                    .getDimension(
                            R.styleable.TimelineView_lineWidthLarge,
                            mLineWidthLarge);
            mLineWidthSmall = a
                    .getDimension(
                            R.styleable.TimelineView_lineWidthSmall,
                            mLineWidthSmall);
            mBgMinAlpha = a
                    .getInteger(
                            R.styleable.TimelineView_backgroundAlphaMin,
                            mBgMinAlpha);
            mBgMaxAlpha = a
                    .getInteger(
                            R.styleable.TimelineView_backgroundAlphaMax,
                            mBgMaxAlpha);
            mLineMinAlpha = a.getInteger(
                    R.styleable.TimelineView_lineAlphaMin, mLineMinAlpha);
            mLineMaxAlpha = a.getInteger(
                    R.styleable.TimelineView_lineAlphaMax, mLineMaxAlpha);

            a.recycle();
        }

        // from sdk 11 on, draw this view in a software layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // setup the paint and paths and what not
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBgPaint.setColor(mBgColor);

        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // This paint starts in the background color. Only its alpha changes with zoom, and before
        // the first setZoom it keeps the color's own alpha.
        mIndicatorPaint.setColor(mBgColor);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mLinePaint.setColor(mLineColor);
        // The stroke is a fixed 2 px, not dp, so it does not scale with density.
        mLinePaint.setStrokeWidth(2f);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(dp2px(10));

        // The height is measured before the custom typeface is set, so it comes from the default
        // typeface at 10dp.
        Rect textBounds = new Rect();
        mTextPaint.getTextBounds("0123456789/", 0, 10,
                textBounds);
        mTextPaint.setTypeface(TypefaceHelper.getTypeface(getContext(), getContext().getString(R.string.font_timeline_indicator)));
        mTextHeight = textBounds.height();

        mNotchPath = new Path();
        mIndicatorPath = new Path();

        // The clock is 10dp with a 2 px stroke.
        mClock = new ClockDrawable(dp2px(10), 2f);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The strip width blends from small at zoom 0 to large at zoom 1. With the defaults, zoom
        // 0.5 gives 10.5 + 4.5 * 0.5 = 12.75dp.
        float w = mWidthSmall + ((mWidthLarge - mWidthSmall) * mZoom);
        // This is the content height without padding. Progress 0 to 1 maps onto it, offset by the
        // top padding.
        float h = getHeight() - getPaddingTop() - getPaddingBottom();

        // The indicator path contains the shape, then a clock and date
        // pre-rendered

        mNotchPath.rewind();
        // This draws a strip from x 0 to w over the full height. At the progress point its right
        // edge has a left-pointing dent mNotchHeight tall and mNotchWidth * zoom deep, so at zoom
        // 0 the edge is straight.
        mNotchPath.moveTo(0, 0);
        mNotchPath.lineTo(w, 0);
        mNotchPath.lineTo(w, getPaddingTop() + (mProgress * h
                - mNotchHeight / 2f));
        mNotchPath.lineTo(w - (mNotchWidth * mZoom), getPaddingTop()
                + (mProgress * h));
        mNotchPath.lineTo(w, getPaddingTop() + (mProgress * h
                + mNotchHeight / 2f));
        // The strip runs to the full view height, padding included.
        mNotchPath.lineTo(w, getHeight());
        mNotchPath.lineTo(0, getHeight());
        mNotchPath.close();

        mIndicatorPath.rewind();
        // marginZ is the indicator's left edge when zoomed in: the strip edge plus the margin.
        float marginZ = w + mIndicatorMargin;
        float marginNZ = -(mIndicatorPointerWidth + mIndicatorBodyWidth - w);
        float margin = marginZ * mZoom + marginNZ * (1 - mZoom);

        float zoomedIndicatorHeight = mNotchHeight
                + ((mIndicatorHeight - mNotchHeight) * mZoom);

        // The indicator is an arrow tip at the progress point followed by a body of full
        // mIndicatorHeight. The shape itself does not change with zoom. Only the alpha set in
        // setZoom makes it fade.
        mIndicatorPath.moveTo(marginZ, getPaddingTop() + (mProgress * h));
        mIndicatorPath.lineTo(marginZ + mIndicatorPointerWidth, getPaddingTop()
                + mProgress * h - mIndicatorHeight / 2f);
        mIndicatorPath.lineTo(marginZ + mIndicatorPointerWidth
                + mIndicatorBodyWidth, getPaddingTop()
                + mProgress * h - mIndicatorHeight / 2f);
        mIndicatorPath.lineTo(marginZ + mIndicatorPointerWidth
                + mIndicatorBodyWidth, getPaddingTop()
                + mProgress * h + mIndicatorHeight / 2f);
        mIndicatorPath.lineTo(marginZ + mIndicatorPointerWidth, getPaddingTop()
                + mProgress * h + mIndicatorHeight / 2f);
        mIndicatorPath.close();

        // Draw order is strip, then indicator, then clock and date, so the clock and date are
        // painted over the indicator body.
        canvas.drawPath(mNotchPath, mBgPaint);

        if (FILL_NOTCH_ON_ZOOM_OUT) {
            canvas.drawPath(mIndicatorPath, mIndicatorPaint);
        }

        // The clock is vertically centred on the progress point. Its intrinsic width serves as
        // both width and height.
        mClock.setBounds((int) (marginZ + mIndicatorPointerWidth),
                (int) (getPaddingTop() + (mProgress * h)
                        - mClock.getIntrinsicWidth() / 2f),
                (int) (marginZ + mIndicatorPointerWidth + mClock.getIntrinsicWidth()),
                (int) (getPaddingTop() + (mProgress * h)
                        + mClock.getIntrinsicWidth() / 2f));
        mClock.draw(canvas);

        // Adding half the measured text height to the baseline centres the digits on the progress
        // point. The text starts 1.3 clock widths past the pointer, which is 13dp for the 10dp
        // clock.
        canvas.drawText(mDate, marginZ + mIndicatorPointerWidth
                + (mClock.getIntrinsicWidth() * 1.3f), getPaddingTop()
                + (mProgress * h) + (mTextHeight / 2f), mTextPaint);

        // Line spacing blends from min to max with zoom: 5dp at zoom 0 and 9.5dp at zoom 1 with
        // the defaults.
        float dist = mSpacingMin + ((mSpacingMax - mSpacingMin) * mZoom);
        // Lines start at y 0 and cover the full height, padding included. Float division adds one
        // extra line when the height is not a whole multiple of the spacing.
        for (int i = 0; i < getHeight() / dist; i++) {

            float linewidth = getLineWidth(i);
            canvas.drawLine(0, i * dist, linewidth, i * dist, mLinePaint);

        }

    }

    private float getLineWidth(int i) {
        float wmin = (i % 2 == 0) ? mLineWidthLarge : mLineWidthSmall;
        float wmax = (i % 2 == 0) ? mLineWidthLargeZoomed
                : mLineWidthSmallZoomed;

        float wminZoomed = (i % 2 == 0) ? mLineWidthLarge : mLineWidthSmall;
        float wmaxZoomed = (i % 2 == 0) ? mLineWidthLargeZoomed
                : mLineWidthSmallZoomed;

        wmin = (i % 4 == 0) ? mLineWidthLarge : mLineWidthSmall;
        wmax = (i % 4 == 0) ? mLineWidthLargeZoomed : mLineWidthSmallZoomed;

        wminZoomed += (wmaxZoomed - wminZoomed) * mZoom;
        wmin += (wmax - wmin) * mZoom;

        return wminZoomed * mZoom + wmin * (1 - mZoom);
    }

    /**
     * Set the zoom factor of this view
     *
     * @param zoom
     *            A float from 0 to 1, 1 being totally zoomed in, 0 being
     *            totally zoomed out.
     */
    public void setZoom(float zoom) {
        // Zoom is expected in 0 to 1. Nothing here clamps the upper end.
        mZoom = zoom;

        // transition alpha
        mBgPaint.setAlpha((int) ((float) mBgMinAlpha + ((float) (mBgMaxAlpha - mBgMinAlpha) * zoom)));
        // With the defaults the background alpha goes from 25 to 127 and the line alpha from 51
        // upward as zoom rises.
        mLinePaint.setAlpha((int) ((float) mLineMinAlpha + ((float) (mLineMaxAlpha - mLineMinAlpha) * zoom)));

        // The clock, text and indicator appear only in the last quarter of the zoom. At 0.75 the
        // alpha is 0, at 0.875 it is 127, and at 1 it is 255. Anything below 0.75 clamps to 0.
        mClock.setAlpha((int)(Math.max(0, (zoom-0.75f) / 0.25f)*255f));
        mTextPaint.setAlpha((int) (Math.max(0, (zoom - 0.75f) / 0.25f) * 255f));
        // The indicator fades up only to the background color's own alpha, 127 by default, so at
        // full zoom it matches the strip tint.
        mIndicatorPaint.setAlpha((int)(Math.max(0, (zoom - 0.75f) / 0.25f) * (float) Color.alpha(mBgColor)));


        invalidate();
    }

    /**
     * Sets the current progress
     *
     * @param progress
     *            A float from 0 to 1, 0 being the top, 1 being the bottom.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Sets the time of the indicator element
     *
     * @param timeMillis
     */
    public void setTime(long timeMillis) {
        mDate = sdf.format(new Date(timeMillis));
        mClock.setTime(timeMillis);

        invalidate();
    }

    /**
     * Set the visibility of this view
     *
     * @param vis
     *            A float from 0 to 1, 0 being hidden, 1 being totally visible
     */
    public void setVisibility(float vis) {
        float width = getWidth();
        // For a 100 px view, vis 0.5 scrolls to -50 however often it is called. Vis 1 scrolls back
        // to 0.
        scrollTo(Math.round(FloatMath.ceil(width * (vis - 1f))), 0);
    }

    /**
     * Minimum width of this view
     */
    private int getMinWidth() {
        // This is the widest strip plus margin, pointer and body, rounded up: 78dp with the
        // defaults.
        return Math.round(FloatMath.ceil(mWidthLarge + mIndicatorMargin
                + mIndicatorPointerWidth + mIndicatorBodyWidth));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always forced to this size whatever the parent asks for. The height spec
        // passes through unchanged.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(getMinWidth(),
                        MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }

}
