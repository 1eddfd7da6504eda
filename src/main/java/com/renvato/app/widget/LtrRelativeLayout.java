/*
 * RelativeLayout subclass that passes the three standard constructors straight to RelativeLayout
 * and adds only an empty resolveRtlPropertiesIfNeeded_2 method to it.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LtrRelativeLayout extends RelativeLayout {

    public LtrRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LtrRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LtrRelativeLayout(Context context) {
        super(context);
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
