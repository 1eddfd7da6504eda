/*
 * Vertical pager whose pages each hold a ListView, sharing every drag between the current page's
 * list and the page swipe. It intercepts every event so all of them reach onTouchEvent, which
 * checks whether that list is at its top or bottom and then either forwards the event to the list
 * or switches to paging and cancels the list's gesture. mCurrentPage, kept by onPageScrolled and
 * setCurrentItem, picks the list.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.support.v4.view.SmoothVerticalViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.renvato.app.adapter.FragmentAdapterInterface;

import se.evrato.util.LogUtil;

public class ListViewViewPager extends SmoothVerticalViewPager {

    private static final String TAG = "ListViewViewPager";
    
    private boolean mConsumeEvents = false;

    private boolean mWasScrollingUp = false;
    private boolean mWasScrollingDown = false;

    private boolean mPageChanged;
    private float mLastScrollY;
    private float mStartScrollY;

    private boolean mListHasReachedBottom = false;
    private boolean mListHasReachedTop = false;
    private boolean mIsTrackingInitiated = false;
    private boolean mIsOverscrollingDown;
    private boolean mTrackingInitated = false;
    private int mCurrentPage;
    private float mOnTopY;
    private float mOnBottomY;
    private float mStartY;
    private float mLastY;
    private boolean mIsViewPaging = false;

    public ListViewViewPager(final Context context) {
        super(context);
        init();
    }

    public ListViewViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // The adapter must implement FragmentAdapterInterface and give a fragment with a list for
        // mCurrentPage.
        ListView lv = ((FragmentAdapterInterface)getAdapter()).getFragment(mCurrentPage).getListView(); 
        super.onInterceptTouchEvent(ev);
        // Both pager and list see the event so each keeps its own drag tracking, while returning
        // true sends the rest of the gesture to onTouchEvent.
        lv.onInterceptTouchEvent(ev);
        
        mLastScrollY = ev.getY();
        mConsumeEvents = false;
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Here the list must also be a RedbullListView.
        RedbullListView lv = (RedbullListView) ((FragmentAdapterInterface)getAdapter()).getFragment(mCurrentPage).getListView(); 
        
        int firstVisibleItem = lv.getFirstVisiblePosition();
        int totalItemCount = lv.getCount();
        int visibleItemCount = lv.getChildCount();

        boolean isFirstPage = mCurrentPage == 0;
        boolean isLastPage = mCurrentPage == getAdapter().getCount() - 1;
        // An empty list counts as both top and bottom, so it is short and every move pages. At the
        // top the first row must be visible and not pulled above the top padding.
        boolean onTop = totalItemCount == 0 || (firstVisibleItem == 0 && lv.getChildAt(0) != null && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
        // At the bottom the last row must be visible and end within the list height.
        boolean onBottom = totalItemCount == 0 || (firstVisibleItem + visibleItemCount == totalItemCount && (lv.getChildAt(visibleItemCount - 1).getBottom() <= lv.getHeight()));
        boolean isShort = onTop && onBottom;
        
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down goes to both, so either can take over once the move direction is known.
                lv.dispatchTouchEvent(ev);
                super.onTouchEvent(ev);
                
                mIsViewPaging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsViewPaging = false;
                
                lv.dispatchTouchEvent(ev);
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Once paging starts it continues until up or cancel. It starts on any move over a
                // short list, on an upward drag at the bottom (except on the last page) or a
                // downward drag at the top (except on the first page). Direction comes from the
                // previous event's y.
                if (mIsViewPaging) {
                    super.onTouchEvent(ev);
                } else if (isShort || (!isLastPage && (onBottom && ev.getY() < mLastY)) || (!isFirstPage && (onTop && ev.getY() > mLastY))) {                    
                    mIsViewPaging = true;
                    
                    super.onTouchEvent(ev); // send this event to our view pager instance
                    // The list gets a copy marked as cancel, ending its own scroll or press while
                    // the pager takes the gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    lv.dispatchTouchEvent(cancelEvent);
                } else {
                    lv.dispatchTouchEvent(ev);
                }
                break;
        }
        
        // Set after every event, so the next move is compared with it. Example: at the list bottom
        // on page 2 of 5, y going from 300 to 280 starts paging.
        mLastY = ev.getY();

        return true;
    }

    public interface ListViewProvider {
        public ListView getListView();
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        LogUtil.d(TAG, "pagescrolled: " + position + ", offset: " + positionOffset + "; offsetPixels: " + positionOffsetPixels);
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Follows the first page shown, which mid-swipe may differ from the page the swipe settles
        // on.
        mCurrentPage = position;
    }
    
    @Override
    public void setCurrentItem(final int item, final boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
        // Kept in step for jumps made from code as well.
        mCurrentPage = item;
    }

    @Override
    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
