/*
 * View subclass that passes the three standard constructors straight to View and adds only an
 * empty resolveRtlPropertiesIfNeeded_2 method.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LtrView extends View {

    public LtrView(Context context) {
        super(context);
    }

    public LtrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LtrView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
