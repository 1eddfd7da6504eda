// Replacement for the "directional" ViewPager the prototype main screen uses, which no registry
// serves: a support ViewPager that can also page vertically, written from its caller (stubs/, not
// the original code).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical paging is horizontal paging seen sideways: touches reach ViewPager with x and y
 * swapped, and each page is moved from its place in the row to its place in a column.
 */
public class DirectionalViewPager extends ViewPager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = HORIZONTAL;

	private final PageTransformer mVerticalTransformer = new PageTransformer() {
		@Override
		public void transformPage(View page, float position) {
			page.setTranslationX(-position * page.getWidth());
			page.setTranslationY(position * page.getHeight());
		}
	};

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		setPageTransformer(false, orientation == VERTICAL ? mVerticalTransformer : null);
		// ViewPager's glow is drawn at the left and right edges only.
		setOverScrollMode(orientation == VERTICAL ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation == HORIZONTAL) {
			return super.onInterceptTouchEvent(ev);
		}
		final boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The children get the event as it was.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOrientation == HORIZONTAL) {
			return super.onTouchEvent(ev);
		}
		return super.onTouchEvent(swapXY(ev));
	}

	private MotionEvent swapXY(MotionEvent ev) {
		final float width = getWidth();
		final float height = getHeight();
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}
}
