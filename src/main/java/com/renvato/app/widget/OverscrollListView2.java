/*
 * A ListView that reports drags past its ends to an OnOverscrollListener instead of drawing
 * anything itself. A touch listener installed at construction recomputes on each event whether the
 * list is at its top or bottom and measures the drag from downY. It calls onOverscrollTop or
 * onOverscrollBottom once the pull exceeds a density-scaled threshold, and onOverscrollEnded on up
 * or cancel at an edge. The touch listener returns false, so the ListView's own scrolling still
 * receives every event.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import se.evrato.util.LogUtil;

public class OverscrollListView2 extends ListView
{
    /**
     * May stay null; every callback below checks it first.
     */
    private OnOverscrollListener mOnOverscrollListener;
    private Context mContext;
    private int mMaxYOverscrollDistance;
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;
    private int mOverScrollThreshold;

    public OverscrollListView2(Context context)
    {
        super(context);
        mContext = context;
        initBounceListView();
    }

    public OverscrollListView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initBounceListView();
    }

    public OverscrollListView2(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        initBounceListView();
    }

    private void initBounceListView()
    {
        // get the density of the screen and do some maths with it on the max overscroll distance
        // variable so that you get similar behaviors no matter what the screen size

        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final float density = metrics.density;

        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);

        // The threshold is 35 density units, so at density 2.0 it is 70 px and at 1.5 it is 52 px
        // after truncation.
        mOverScrollThreshold = (int) (mContext.getResources().getDisplayMetrics().density * 35);

        this.setOnTouchListener(new View.OnTouchListener() {
            // Start point of the current drag, kept by the anonymous listener itself rather than
            // by the view.
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	int firstVisible = OverscrollListView2.this.getFirstVisiblePosition();
        		int itemCount = OverscrollListView2.this.getCount();
        		int visibleCount = OverscrollListView2.this.getChildCount();
        		// A list whose items all fit on screen can be both at the top and at the bottom,
        		// so either callback may fire depending on drag direction.
        		boolean isTop = firstVisible == 0 && OverscrollListView2.this.getChildAt(0) != null
        					&& OverscrollListView2.this.getChildAt(0).getTop() == 0;
        		boolean isBottom = visibleCount > 0 && firstVisible + visibleCount == itemCount
        					&& OverscrollListView2.this.getChildAt(visibleCount - 1).getBottom() == OverscrollListView2.this
        							.getHeight();


                if (isTop  || isBottom) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // onOverscrollEnded is sent only when the finger lifts while the list
                            // is at an edge; lifting mid-list sends nothing.
                            if (OverscrollListView2.this.mOnOverscrollListener != null)
                                OverscrollListView2.this.mOnOverscrollListener.onOverscrollEnded();
                            break;

                        case MotionEvent.ACTION_MOVE:

                            float deltaY = event.getY() - downY;

                            // With a 70 px threshold, a 100 px downward drag calls
                            // onOverscrollTop(100), while 60 px calls nothing; every move past the
                            // threshold repeats the call.
                            if (isTop && deltaY > OverscrollListView2.this.mOverScrollThreshold){
                            	LogUtil.d("overscroll", "top: " + deltaY);
                                if (OverscrollListView2.this.mOnOverscrollListener != null)
                                    OverscrollListView2.this.mOnOverscrollListener.onOverscrollTop((int)deltaY);
                            }

                            // Upward drags make deltaY negative, so it is negated to give the
                            // listener a positive amount.
                            if (isBottom && -deltaY > OverscrollListView2.this.mOverScrollThreshold){
                            	LogUtil.d("overscroll", "bottom: " + deltaY);
                            	if (OverscrollListView2.this.mOnOverscrollListener != null)
                            		OverscrollListView2.this.mOnOverscrollListener.onOverscrollBottom((int)-deltaY);
                            }
                            break;

                        default:
                            break;
                    }
                } else {
                    // Away from the ends downY follows the finger, so a drag that reaches an end
                    // measures its pull from there.
                    downY = event.getY();
                }

                // Returning false leaves the event for the ListView's own touch handling.
                return false;
            }
        });
    }

    public void setOnOverscrollListener(OnOverscrollListener onOverscrollListener) {
        mOnOverscrollListener = onOverscrollListener;
    }

    public void resolveRtlPropertiesIfNeeded_2() {}

    /**
     * Amounts are drag distances in pixels, always above the threshold and positive for both
     * directions.
     */
    public interface OnOverscrollListener {

        public void onOverscrollTop(int amount);
        public void onOverscrollBottom(int amount);
        public void onOverscrollEnded();
    }
}
