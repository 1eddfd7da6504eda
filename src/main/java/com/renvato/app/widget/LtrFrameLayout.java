/*
 * FrameLayout subclass that passes the three standard constructors to FrameLayout and adds an
 * empty resolveRtlPropertiesIfNeeded_2 method; its two offset fields start at zero.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LtrFrameLayout extends FrameLayout {
	private int mVerticalOffset = 0;
	private int mHorizontalOffset = 0;

	public LtrFrameLayout(Context context) {
		super(context);
	}

	public LtrFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void resolveRtlPropertiesIfNeeded_2() {
	}
}
