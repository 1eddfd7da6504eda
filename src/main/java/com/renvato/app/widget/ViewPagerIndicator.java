package com.renvato.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.renvato.R;
import com.renvato.app.util.TypefaceHelper;

/**
 * Draws the titles of a pager's pages in a row, the current page's title first, and slides them
 * along as the pager scrolls. It is the pager's page change listener and hands every callback on
 * to the listener set with setOnPageChangeLister.
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    public static interface TitleProvider {
        int size();

        String getTitle(int position);
    }

    private TitleProvider mTitleProvider;
    private ViewPager.OnPageChangeListener mListener;
    private Paint mPaint;
    private float mAlphaActive;
    private float mAlphaInactive;
    private float mSpacing;
    private int mPosition;
    private float mPositionOffset;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
        String font = a.getString(R.styleable.ViewPagerIndicator_font);
        if (font != null) {
            mPaint.setTypeface(TypefaceHelper.getTypeface(context, font));
        }
        mPaint.setTextSize(a.getDimension(R.styleable.ViewPagerIndicator_textSize, 16 * getResources().getDisplayMetrics().scaledDensity));
        mPaint.setColor(a.getColor(R.styleable.ViewPagerIndicator_textColor, 0xffffffff));
        mAlphaActive = a.getFloat(R.styleable.ViewPagerIndicator_alphaActive, 1f);
        mAlphaInactive = a.getFloat(R.styleable.ViewPagerIndicator_alphaInactive, 0.5f);
        a.recycle();

        // The gap between two titles is the text size.
        mSpacing = mPaint.getTextSize();
    }

    public void setTitleProvider(TitleProvider provider) {
        mTitleProvider = provider;
        invalidate();
    }

    /**
     * Makes this view the pager's page change listener.
     */
    public void setViewPager(ViewPager pager) {
        pager.setOnPageChangeListener(this);
    }

    public void setOnPageChangeLister(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int height = Math.round(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTitleProvider == null || mTitleProvider.size() == 0) {
            return;
        }

        // The current title starts at the left padding and moves left by the share of its own
        // width the pager has scrolled; the titles after it follow in a row.
        float x = getPaddingLeft();
        String current = title(mPosition);
        x -= mPositionOffset * (mPaint.measureText(current) + mSpacing);
        float y = getPaddingTop() - mPaint.getFontMetrics().ascent;
        int baseAlpha = mPaint.getAlpha();

        for (int i = mPosition; i < mTitleProvider.size() && x < getWidth(); i++) {
            String title = title(i);
            // The current title fades to inactive as the next one fades to active.
            float active = i == mPosition ? 1f - mPositionOffset : i == mPosition + 1 ? mPositionOffset : 0f;
            mPaint.setAlpha(Math.round(baseAlpha * (mAlphaInactive + (mAlphaActive - mAlphaInactive) * active)));
            canvas.drawText(title, x, y, mPaint);
            x += mPaint.measureText(title) + mSpacing;
        }
        mPaint.setAlpha(baseAlpha);
    }

    private String title(int position) {
        String title = mTitleProvider.getTitle(position);
        return title != null ? title : "";
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
