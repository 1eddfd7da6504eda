/*
 * ListView that logs the action code of every touch event and then handles the event as ListView
 * does.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import se.evrato.util.LogUtil;

public class ClickableListView extends ListView {
    public ClickableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableListView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        LogUtil.d("ClickableListView", "MotionEvent: " + ev.getAction());

        // Returning the superclass result leaves scrolling and item clicks unchanged by the
        // logging.
        return super.onTouchEvent(ev);
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
