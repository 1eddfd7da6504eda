/*
 * A ListView that draws an animated arrow centred near its bottom while the list is scrolled to
 * its last item. The list listens to its own scroll events: onScroll decides whether the last item
 * is visible, positions the arrow in the space below the last child, and starts or stops the
 * arrow's animation. onDraw paints the arrow and invalidates just its bounds so it keeps
 * redrawing. setArrowEnabled only gates drawing and leaves the animation state alone.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renvato.R;
import com.renvato.app.util.Util;
import com.renvato.app.widget.drawable.ArrowDrawable;

public class RedbullListView extends ListView implements AbsListView.OnScrollListener {

    private ArrowDrawable mArrow;
    private int mArrowPaddingBottom;
    private Rect mArrowBounds;
    private boolean mOnLastItem = false;
    private float mLastItemHeight = 0f;
    private boolean mEnabled = true;

    public RedbullListView(Context context) {
        super(context);
        init();
    }

    public RedbullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RedbullListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        Resources res = getContext().getResources();
        mArrow = new ArrowDrawable(res.getDimensionPixelSize(R.dimen.arrow_size_list), 500 ,800, Color.WHITE, .05f, .4f, 270f, Util.dp2pxRounded(getContext(), 1.5f), res.getColor(R.color.white));
        mArrowBounds = new Rect();
        // The same Rect is later mutated in onScroll and set again on the drawable.
        mArrow.setBounds(mArrowBounds);
        mArrowPaddingBottom = res.getDimensionPixelSize(R.dimen.arrow_padding_bottom);
        // A ListView holds one scroll listener, so a caller's setOnScrollListener would replace
        // this one and the arrow would stop updating.
        setOnScrollListener(this);
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Calls through only on API 9 (Gingerbread) and later; on older levels the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            super.setOverScrollMode(mode);
        }
    }

    @Override
    protected void setChildrenDrawingCacheEnabled(boolean enabled) {
        super.setChildrenDrawingCacheEnabled(enabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOnLastItem && mEnabled) {
            mArrow.draw(canvas);
            // Invalidating only the arrow's bounds keeps its animation frames coming while it is
            // shown.
            invalidate(mArrowBounds);
        }

    }

    public void setArrowRotation(int rotation) {
        mArrow.rotate(rotation);
    }

    public void setArrowEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the visible range ends at the last item, including when every item fits.
        // Example: first 5, visible 3, total 8 gives true.
        mOnLastItem = firstVisibleItem + visibleItemCount == totalItemCount;
        if (mOnLastItem) {
            View lastChild = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
            if (lastChild != null) {
                // Reserves the arrow height plus padding, capped by the gap from the last child's
                // top to the list bottom. Example: arrow 40, padding 20, list height 800, child
                // top 780 gives min(60, 20) = 20, so the arrow top is 780.
                mLastItemHeight = Math.min(mArrow.getIntrinsicHeight() + mArrowPaddingBottom, getHeight() - lastChild.getTop());
                // Centred horizontally at the arrow's intrinsic size.
                mArrowBounds.left = (getWidth() - mArrow.getIntrinsicWidth()) / 2;
                mArrowBounds.right = mArrowBounds.left + mArrow.getIntrinsicWidth();
                mArrowBounds.top = (int) (getHeight() - mLastItemHeight);
                mArrowBounds.bottom = mArrowBounds.top + mArrow.getIntrinsicHeight();
                mArrow.setBounds(mArrowBounds);
                mArrow.startAnimation();
                invalidate(mArrowBounds);
            }
        } else {
            mArrow.stopAnimation();
        }
    }

    public void resolveRtlPropertiesIfNeeded_2() {}
}
