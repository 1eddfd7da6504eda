// Replacement for the project's vertical pager, which no registry serves: a small ViewGroup that
// pages top to bottom through a support PagerAdapter, written from its callers (stubs/, not the
// original code).
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Pages are laid out one page height apart, page n at n * height, and the pager scrolls vertically
 * between them. Page changes are reported through {@link ViewPager.OnPageChangeListener}, as
 * ViewPager reports them.
 */
public class SmoothVerticalViewPager extends ViewGroup {

	private static final int MAX_SETTLE_DURATION = 800; // ms
	private static final int BASE_SETTLE_DURATION = 300; // ms per page, plus one page
	private static final int MIN_FLING_VELOCITY = 400; // dips
	private static final int MIN_DISTANCE_FOR_FLING = 25; // dips
	private static final int INVALID_POINTER = -1;

	private static class ItemInfo {
		Object object;
		int position;
	}

	/** Kept in position order. */
	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();

	private PagerAdapter mAdapter;
	private int mCurItem;
	private int mOffscreenPageLimit = 1;
	private ViewPager.OnPageChangeListener mOnPageChangeListener;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	private boolean mFirstLayout = true;
	private boolean mInLayout;

	private Scroller mScroller;
	private boolean mIsBeingDragged;
	private boolean mIsUnableToDrag;
	private int mTouchSlop;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mActivePointerId = INVALID_POINTER;
	private VelocityTracker mVelocityTracker;
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private int mFlingDistance;

	private EdgeEffectCompat mTopEdge;
	private EdgeEffectCompat mBottomEdge;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	};

	/**
	 * One settle step per animation frame, until the scroller is done.
	 */
	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollToY(mScroller.getCurrY());
				if (!mScroller.isFinished()) {
					ViewCompat.postOnAnimation(SmoothVerticalViewPager.this, this);
					return;
				}
			}
			completeScroll();
		}
	};

	public SmoothVerticalViewPager(Context context) {
		super(context);
		init();
	}

	public SmoothVerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		final Context context = getContext();
		mScroller = new Scroller(context, new DecelerateInterpolator(2.5f));
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		final float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = configuration.getScaledPagingTouchSlop();
		mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
		mTopEdge = new EdgeEffectCompat(context);
		mBottomEdge = new EdgeEffectCompat(context);
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			mAdapter.startUpdate(this);
			for (ItemInfo ii : mItems) {
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
			removeAllViews();
			mCurItem = 0;
			scrollTo(0, 0);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
			if (mFirstLayout) {
				requestLayout();
			} else {
				populate();
			}
		}
	}

	public PagerAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	/**
	 * Pages further than this from the current one are destroyed; at least 1.
	 */
	public void setOffscreenPageLimit(int limit) {
		limit = Math.max(1, limit);
		if (limit != mOffscreenPageLimit) {
			mOffscreenPageLimit = limit;
			populate();
		}
	}

	/**
	 * Scrolls smoothly to the item once the pager has been laid out; before that the item is only
	 * recorded and shown at the first layout.
	 */
	public void setCurrentItem(int item) {
		setCurrentItemInternal(item, !mFirstLayout, false, 0);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		setCurrentItemInternal(item, smoothScroll, false, 0);
	}

	private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			return;
		}
		if (!always && mCurItem == item && mItems.size() != 0) {
			return;
		}
		item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
		final boolean dispatchSelected = mCurItem != item;
		mCurItem = item;
		if (mFirstLayout) {
			if (dispatchSelected && mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(item);
			}
			requestLayout();
		} else {
			populate();
			scrollToItem(item, smoothScroll, velocity, dispatchSelected);
		}
	}

	private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
		final int destY = getPageHeight() * item;
		if (smoothScroll) {
			smoothScrollTo(destY, velocity);
			if (dispatchSelected && mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(item);
			}
		} else {
			if (dispatchSelected && mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(item);
			}
			if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
				completeScroll();
			}
			scrollToY(destY);
		}
	}

	private void smoothScrollTo(int y, int velocity) {
		removeCallbacks(mSettleRunnable);
		final int sy = getScrollY();
		final int dy = y - sy;
		if (dy == 0) {
			completeScroll();
			return;
		}
		setScrollState(ViewPager.SCROLL_STATE_SETTLING);
		// A longer snap than ViewPager's: a page takes twice the base time, a fast fling less.
		final int pageHeight = Math.max(1, getPageHeight());
		int duration = (int) ((1f + (float) Math.abs(dy) / pageHeight) * BASE_SETTLE_DURATION);
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			duration = Math.min(duration, 4 * Math.round(1000 * Math.abs((float) dy / velocity)));
		}
		mScroller.startScroll(0, sy, 0, dy, Math.min(duration, MAX_SETTLE_DURATION));
		ViewCompat.postOnAnimation(this, mSettleRunnable);
	}

	private void completeScroll() {
		removeCallbacks(mSettleRunnable);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			scrollToY(mScroller.getCurrY());
		}
		populate();
		setScrollState(ViewPager.SCROLL_STATE_IDLE);
	}

	private void scrollToY(int y) {
		if (y != getScrollY()) {
			scrollTo(0, y);
		}
		final int pageHeight = getPageHeight();
		if (pageHeight > 0) {
			final int position = y / pageHeight;
			final int offsetPixels = y - position * pageHeight;
			onPageScrolled(position, (float) offsetPixels / pageHeight, offsetPixels);
		}
	}

	/**
	 * Called on every scroll step with the page at the top of the view and how far (0 to 1, and
	 * in pixels) the pager has scrolled past it. Subclasses calling super keep the listener told.
	 */
	protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	private void setScrollState(int newState) {
		if (mScrollState == newState) {
			return;
		}
		mScrollState = newState;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(newState);
		}
	}

	private int getPageHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Makes the adapter hold exactly the pages within the offscreen limit of the current one.
	 */
	private void populate() {
		if (mAdapter == null) {
			return;
		}
		final int count = mAdapter.getCount();
		final int start = Math.max(0, mCurItem - mOffscreenPageLimit);
		final int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);

		mAdapter.startUpdate(this);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			final ItemInfo ii = mItems.get(i);
			if (ii.position < start || ii.position > end) {
				mItems.remove(i);
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
		}
		int index = 0;
		for (int position = start; position <= end; position++) {
			if (index < mItems.size() && mItems.get(index).position == position) {
				index++;
				continue;
			}
			final ItemInfo ii = new ItemInfo();
			ii.position = position;
			ii.object = mAdapter.instantiateItem(this, position);
			mItems.add(index++, ii);
		}
		final ItemInfo current = infoForPosition(mCurItem);
		mAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
		mAdapter.finishUpdate(this);
	}

	private void dataSetChanged() {
		final int count = mAdapter.getCount();
		int newCurItem = mCurItem;
		boolean changed = false;
		mAdapter.startUpdate(this);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			final ItemInfo ii = mItems.get(i);
			final int newPos = mAdapter.getItemPosition(ii.object);
			if (newPos == PagerAdapter.POSITION_UNCHANGED) {
				continue;
			}
			changed = true;
			if (newPos == PagerAdapter.POSITION_NONE) {
				mItems.remove(i);
				mAdapter.destroyItem(this, ii.position, ii.object);
			} else {
				if (ii.position == mCurItem) {
					newCurItem = newPos;
				}
				ii.position = newPos;
			}
		}
		mAdapter.finishUpdate(this);
		if (changed) {
			sortItems();
		}
		newCurItem = Math.max(0, Math.min(newCurItem, count - 1));
		if (count > 0 && newCurItem != mCurItem) {
			setCurrentItemInternal(newCurItem, false, true, 0);
		} else if (!mFirstLayout) {
			populate();
		}
		requestLayout();
	}

	private void sortItems() {
		for (int i = 1; i < mItems.size(); i++) {
			final ItemInfo ii = mItems.get(i);
			int j = i;
			while (j > 0 && mItems.get(j - 1).position > ii.position) {
				mItems.set(j, mItems.get(j - 1));
				j--;
			}
			mItems.set(j, ii);
		}
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : mItems) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : mItems) {
			if (mAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	/**
	 * Pages may come without layout params (a fresh ImageView); they get default ones.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		if (mInLayout) {
			addViewInLayout(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

		mInLayout = true;
		populate();
		mInLayout = false;

		final int childWidthSpec = MeasureSpec.makeMeasureSpec(
				getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(
				getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int pageHeight = getPageHeight();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final ItemInfo ii = infoForChild(child);
			if (ii != null && child.getVisibility() != GONE) {
				final int top = getPaddingTop() + ii.position * pageHeight;
				child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(),
						top + child.getMeasuredHeight());
			}
		}
		if (mFirstLayout) {
			mFirstLayout = false;
			scrollToItem(mCurItem, false, 0, false);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h != oldh && !mFirstLayout) {
			removeCallbacks(mSettleRunnable);
			mScroller.forceFinished(true);
			scrollToY(mCurItem * getPageHeight());
			setScrollState(ViewPager.SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			mIsUnableToDrag = false;
			mActivePointerId = INVALID_POINTER;
			recycleVelocityTracker();
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN) {
			if (mIsBeingDragged) {
				return true;
			}
			if (mIsUnableToDrag) {
				return false;
			}
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				break;
			case MotionEvent.ACTION_MOVE: {
				final int index = ev.findPointerIndex(mActivePointerId);
				if (index < 0) {
					break;
				}
				final float y = ev.getY(index);
				final float yDiff = Math.abs(y - mLastMotionY);
				final float xDiff = Math.abs(ev.getX(index) - mLastMotionX);
				if (yDiff > mTouchSlop && yDiff * 0.5f > xDiff) {
					startDrag(ev, index);
				} else if (xDiff > mTouchSlop) {
					// A sideways gesture belongs to the children or to a horizontal parent.
					mIsUnableToDrag = true;
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				break;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		return mIsBeingDragged;
	}

	/**
	 * A drag may also begin with a MOVE handed straight to this method, after a DOWN further up
	 * or down the screen (ListViewViewPager lets its list scroll first): the page then follows the
	 * finger from where the drag began, without jumping.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		boolean needsInvalidate = false;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				break;
			case MotionEvent.ACTION_MOVE: {
				final int index = ev.findPointerIndex(mActivePointerId);
				if (index < 0) {
					break;
				}
				if (!mIsBeingDragged) {
					final float yDiff = Math.abs(ev.getY(index) - mLastMotionY);
					if (yDiff > mTouchSlop && yDiff > Math.abs(ev.getX(index) - mLastMotionX)) {
						startDrag(ev, index);
					}
				}
				if (mIsBeingDragged) {
					needsInvalidate = performDrag(ev.getY(index));
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					final int velocity = (int) velocityTracker.getYVelocity(mActivePointerId);
					final int index = ev.findPointerIndex(mActivePointerId);
					final float y = index < 0 ? mLastMotionY : ev.getY(index);
					final int pageHeight = Math.max(1, getPageHeight());
					final int currentPage = getScrollY() / pageHeight;
					final float pageOffset = (float) (getScrollY() - currentPage * pageHeight) / pageHeight;
					final int nextPage = determineTargetPage(currentPage, pageOffset, velocity,
							(int) (y - mInitialMotionY));
					setCurrentItemInternal(nextPage, true, true, velocity);
					needsInvalidate = endDrag();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					scrollToItem(mCurItem, true, 0, false);
					needsInvalidate = endDrag();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN: {
				final int index = ev.getActionIndex();
				mLastMotionY = ev.getY(index);
				mActivePointerId = ev.getPointerId(index);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				break;
		}
		if (needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
		return true;
	}

	private void onDown(MotionEvent ev) {
		mLastMotionX = ev.getX();
		mLastMotionY = mInitialMotionY = ev.getY();
		mActivePointerId = ev.getPointerId(0);
		mIsUnableToDrag = false;
		if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
			// Catch the settling page where it is.
			removeCallbacks(mSettleRunnable);
			mScroller.forceFinished(true);
			mIsBeingDragged = true;
			setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
			requestParentDisallowInterceptTouchEvent();
		} else if (mScrollState != ViewPager.SCROLL_STATE_DRAGGING) {
			mIsBeingDragged = false;
		}
	}

	private void startDrag(MotionEvent ev, int index) {
		mIsBeingDragged = true;
		mLastMotionY = mInitialMotionY = ev.getY(index);
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
			mVelocityTracker.addMovement(ev);
		}
		setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
		requestParentDisallowInterceptTouchEvent();
	}

	private void requestParentDisallowInterceptTouchEvent() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Follows the finger within the pages that exist; past the first or last page the edge glows
	 * instead.
	 */
	private boolean performDrag(float y) {
		final float deltaY = mLastMotionY - y;
		mLastMotionY = y;
		if (mItems.isEmpty()) {
			return false;
		}
		final int pageHeight = getPageHeight();
		final int count = mAdapter.getCount();
		final ItemInfo first = mItems.get(0);
		final ItemInfo last = mItems.get(mItems.size() - 1);
		final float topBound = first.position * pageHeight;
		final float bottomBound = last.position * pageHeight;
		float scrollY = getScrollY() + deltaY;
		boolean needsInvalidate = false;
		if (scrollY < topBound) {
			if (first.position == 0 && pageHeight > 0) {
				needsInvalidate = mTopEdge.onPull((topBound - scrollY) / pageHeight);
			}
			scrollY = topBound;
		} else if (scrollY > bottomBound) {
			if (last.position == count - 1 && pageHeight > 0) {
				needsInvalidate = mBottomEdge.onPull((scrollY - bottomBound) / pageHeight);
			}
			scrollY = bottomBound;
		}
		// Keep the fraction of a pixel for the next move.
		mLastMotionY += scrollY - (int) scrollY;
		scrollToY((int) scrollY);
		return needsInvalidate;
	}

	private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaY) {
		int targetPage;
		if (Math.abs(deltaY) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
			// A fling down shows the page above, a fling up the page below.
			targetPage = velocity > 0 ? currentPage : currentPage + 1;
		} else {
			targetPage = (int) (currentPage + pageOffset + 0.5f);
		}
		if (!mItems.isEmpty()) {
			targetPage = Math.max(mItems.get(0).position,
					Math.min(targetPage, mItems.get(mItems.size() - 1).position));
		}
		return targetPage;
	}

	private boolean endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		mActivePointerId = INVALID_POINTER;
		recycleVelocityTracker();
		final boolean topReleased = mTopEdge.onRelease();
		final boolean bottomReleased = mBottomEdge.onRelease();
		return topReleased || bottomReleased;
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = ev.getActionIndex();
		if (ev.getPointerId(pointerIndex) == mActivePointerId) {
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mLastMotionY = ev.getY(newPointerIndex);
			mActivePointerId = ev.getPointerId(newPointerIndex);
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
			}
		}
	}

	/**
	 * Draws the glow above the first page and below the last one.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		boolean needsInvalidate = false;
		final int overScrollMode = getOverScrollMode();
		if (overScrollMode == OVER_SCROLL_ALWAYS || (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS
				&& mAdapter != null && mAdapter.getCount() > 1)) {
			final int width = getWidth();
			final int pageHeight = getPageHeight();
			if (!mTopEdge.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.translate(0, getPaddingTop());
				mTopEdge.setSize(width, pageHeight);
				needsInvalidate |= mTopEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mBottomEdge.isFinished()) {
				final int restoreCount = canvas.save();
				final int bottom = getPaddingTop() + (mAdapter == null ? 1 : mAdapter.getCount()) * pageHeight;
				canvas.rotate(180);
				canvas.translate(-width, -bottom);
				mBottomEdge.setSize(width, pageHeight);
				needsInvalidate |= mBottomEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
		} else {
			mTopEdge.finish();
			mBottomEdge.finish();
		}
		if (needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void resolveRtlPropertiesIfNeeded_2() {
	}
}
