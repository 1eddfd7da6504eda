/*
 * A RelativeLayout that stacks a zero-height header strip, a ListView and a zero-height footer
 * strip, and turns vertical drags at either end of the list into a pull that grows the header or
 * footer by half the drag distance. onInterceptTouchEvent claims a gesture at its down event only
 * when the list sits exactly at its top or bottom edge. onTouchEvent then tracks the start point
 * in downY and the scrollingHeaderFooter flag, forwards events to the list while no pull is in
 * progress, and resets both strips to zero on up or cancel.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import se.evrato.util.LogUtil;

public class OverscrollListView extends RelativeLayout
{
    /**
     * Fixed ids let the RelativeLayout rules in init place the list below the header id and above
     * the footer id.
     */
    private static final int FOOTER_ID = 45058;
    private static final int HEADER_ID = 45057;
    private static final int LISTVIEW_ID = 45059;
    private FrameLayout mHeader;
    private FrameLayout mFooter;
    private ListView mListView;

    private int mOverScrollThreshold = 70;

    public OverscrollListView(Context context)
    {
        super(context);
        init();
    }

    public OverscrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public OverscrollListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mHeader = new FrameLayout(getContext());
        mHeader.setBackgroundResource(android.R.color.holo_blue_light);

        mHeader.setId(HEADER_ID);
        // Height 0 keeps the header invisible until a pull sets its height in onTouchEvent.
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        headerParams.addRule(ALIGN_PARENT_TOP);

        addView(mHeader, headerParams);

        mListView = new ListView(getContext());

        mListView.setId(LISTVIEW_ID);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, HEADER_ID);
        // This rule names the footer id before the footer is added; RelativeLayout resolves such
        // rules among its children when it lays them out.
        params.addRule(RelativeLayout.ABOVE, FOOTER_ID);

        addView(mListView, params);

        mFooter = new FrameLayout(getContext());
        mFooter.setBackgroundResource(android.R.color.holo_blue_light);
        mFooter.setId(FOOTER_ID);
        LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        footerParams.addRule(ALIGN_PARENT_BOTTOM);

        addView(mFooter, footerParams);
    }

    public ListView getListView()
    {
        return mListView;
    }

    public FrameLayout getHeader(){
    	return mHeader;
    }

    public FrameLayout getFooter(){
    	return mFooter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	LogUtil.d("OverscrollListView", "onInterceptTouchEvent, Event: " + ev);

        int firstVisible = mListView.getFirstVisiblePosition();
		int itemCount = mListView.getCount();
		int visibleCount = mListView.getChildCount();
		// At the top, item 0 must be shown with its top flush against the list; an empty list has
		// no child 0, so this is false.
		boolean isTop = firstVisible == 0 && mListView.getChildAt(0) != null
					&& mListView.getChildAt(0).getTop() == 0;
		// At the bottom, the last adapter item must be visible with its bottom exactly at the list
		// height; with no children both tests fail.
		boolean isBottom = visibleCount > 0 && firstVisible + visibleCount == itemCount
					&& mListView.getChildAt(visibleCount - 1).getBottom() == mListView
							.getHeight();

		if (!isTop && !isBottom)
			return false;

        // Intercepting only the down event at an edge routes the rest of that gesture to
        // onTouchEvent here.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            return true;
        }

        return false;
    }

    /**
     * Set by the first real pull and cleared only on up or cancel, it keeps the pull branch
     * running even after the edge tests stop holding.
     */
    private boolean scrollingHeaderFooter = false;
    private float downY;

    @Override
	public boolean onTouchEvent(MotionEvent ev) {
    	LogUtil.d("OverscrollListView", "onTouchEvent, Event: " + ev);

		int firstVisible = mListView.getFirstVisiblePosition();
		int itemCount = mListView.getCount();
		int visibleCount = mListView.getChildCount();
		boolean isTop = firstVisible == 0 && mListView.getChildAt(0) != null
				&& mListView.getChildAt(0).getTop() == 0;
		boolean isBottom = visibleCount > 0 && firstVisible + visibleCount == itemCount
				&& mListView.getChildAt(visibleCount - 1).getBottom() == mListView
						.getHeight();

		if (isTop || isBottom || scrollingHeaderFooter) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - downY;

			if(isTop){
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				// top
				if(deltaY > 0){
					scrollingHeaderFooter = true;
					LogUtil.d("overscroll", "top: " + deltaY);
				}
				else{
					// An upward move at the top moves the start point along, so a later downward
					// pull is measured from where the finger turned.
					downY = ev.getY();

				}

				ViewGroup.LayoutParams headerParams = mHeader.getLayoutParams();
				// Half the drag becomes the header height, for example a 120 px pull gives 60 px,
				// and upward drags clamp to 0.
				headerParams.height = (int) Math.max(0, deltaY/2);
				mHeader.requestLayout();
			}
			else{
				// This branch also runs when neither edge holds but a pull is still active.
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// bottom
				if(-deltaY > 0){
					LogUtil.d("overscroll", "bottom: " + deltaY);
					scrollingHeaderFooter = true;
				}

				ViewGroup.LayoutParams footerParams = mFooter
						.getLayoutParams();
				// An upward drag gives a negative deltaY, so 80 px up yields a 40 px footer.
				footerParams.height = (int) Math.max(0, -deltaY/2);
				mFooter.requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

				ViewGroup.LayoutParams headerParams = mHeader
						.getLayoutParams();
				headerParams.height = 0;
				mFooter.requestLayout();

				ViewGroup.LayoutParams footerParams = mFooter
						.getLayoutParams();
				footerParams.height = 0;
				mFooter.requestLayout();

				// Clearing the flag hands the next gesture back to the list.
				scrollingHeaderFooter = false;
			break;
		}
		}

		// While pulling, the list gets no events and so does not scroll; returning true keeps the
		// gesture here.
		if (!scrollingHeaderFooter)
			mListView.onTouchEvent(ev);
		return true;

	}

    public void resolveRtlPropertiesIfNeeded_2() {}

}
