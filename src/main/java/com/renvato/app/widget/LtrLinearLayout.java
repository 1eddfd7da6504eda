/*
 * LinearLayout subclass that passes the three standard constructors straight to LinearLayout and
 * adds only an empty resolveRtlPropertiesIfNeeded_2 method.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LtrLinearLayout extends LinearLayout {

    public LtrLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LtrLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LtrLinearLayout(Context context) {
        super(context);
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
