package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The ListView subclass for the overview page. Touch events are ignored
 * unless the view has been made touchable.
 */
public class OverviewListView extends ListView
{
    /**
     * False by default, so a new list ignores touches until setTouchable(true).
     */
    private boolean mTouchable;

    public OverviewListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public OverviewListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OverviewListView(Context context)
    {
        super(context);
    }

    /**
     * Enables or disables processing of touch events on this View instance.
     *
     * @param touchable
     */
    public void setTouchable(boolean touchable)
    {
        mTouchable = touchable;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ListView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!mTouchable)
        {
            // Not consuming the event leaves it for the parent and gives the list no scrolling or
            // clicks.
            return false;
        }
        else
        {
            return super.onTouchEvent(ev);
        }
    }

    public void resolveRtlPropertiesIfNeeded_2() {}
}
