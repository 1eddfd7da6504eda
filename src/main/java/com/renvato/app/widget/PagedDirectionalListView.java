/*
 * Shows adapter items as a strip of pages around a fractional selection, laid out horizontally or
 * vertically. Each layout pass clamps the selection and rounds it to the current item. It then
 * builds children in a fixed index order: the current item at index 0, its previous and next
 * neighbours, then further items outward until the view's edge is passed. The fractional part
 * shifts the strip and is handed to each PagedPhotoImageView as an offset and an alpha.
 * setSelection and forceLayout rerun this layout at once, using the bounds and measure specs kept
 * from the last framework pass.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

public class PagedDirectionalListView extends ViewGroup {

    /**
     * Set to the same adapter only when it is a BaseAdapter, so the observer can be unregistered
     * from it later.
     */
    private BaseAdapter mBaseAdapter;
    private Adapter mAdapter;
    /**
     * Fractional item position kept within 0 to getItemCount() - 1, and 0 with no items. The
     * nearest whole item is the current one, and the distance from it drives child offsets and the
     * strip's shift.
     */
    private float mSelection;
    private int mOrientation;
    /**
     * Bounds from the last onLayout call, reused by forceLayout; all 0 until the first layout.
     */
    private Rect mLayoutRect;

    private DataSetObserver mObserver;

    /**
     * The view type of each child, by child index.
     */
    private final SparseIntArray mViewTypes = new SparseIntArray();
    /**
     * Specs from the last onMeasure, reused to measure children inside onLayout, including when
     * forceLayout runs it outside a measure pass.
     */
    private int parentWidthMeasureSpec;
    private int parentHeightMeasureSpec;

    /**
     * Turns adapter notifications into a layout request. It holds the list weakly, so the
     * adapter's registration alone does not keep the list reachable; once the list is collected,
     * notifications do nothing.
     */
    private static class Observer extends DataSetObserver {
        final WeakReference<PagedDirectionalListView> mWeakReference;

        Observer(PagedDirectionalListView listView) {
            mWeakReference = new WeakReference<PagedDirectionalListView>(listView);
        }

        @Override
        public void onChanged() {
            PagedDirectionalListView listView = mWeakReference.get();
            if (listView != null) {
                listView.requestLayout();
            }
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled like a change: the list lays itself out again from the
            // adapter.
            onChanged();
        }
    }

    public PagedDirectionalListView(Context context) {
        super(context);
        mBaseAdapter = null;
        mAdapter = null;
        mSelection = 0f;
        mOrientation = Configuration.ORIENTATION_LANDSCAPE; // horizontal
        mLayoutRect = new Rect();
        mObserver = new Observer(this);
    }

    public PagedDirectionalListView(Context context, AttributeSet attrs){
        super(context, attrs);
        mBaseAdapter = null;
        mAdapter = null;
        mSelection = 0f;
        mOrientation = Configuration.ORIENTATION_LANDSCAPE; // horizontal
        mLayoutRect = new Rect();
        mObserver = new Observer(this);
    }

    public PagedDirectionalListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        mBaseAdapter = null;
        mAdapter = null;
        mSelection = 0f;
        mOrientation = Configuration.ORIENTATION_LANDSCAPE; // horizontal
        mLayoutRect = new Rect();
        mObserver = new Observer(this);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * After a layout with items, child 0 is the current item; null when there are no children.
     */
    public View getSelectedView() {
        return (getChildCount() == 0 ? null : this.getChildAt(0));
    }

    /**
     * Only a BaseAdapter can be observed; with any other Adapter, data changes show up only at a
     * later layout. The old observer is unregistered first, so it stays registered with one
     * adapter at most.
     */
    public void setAdapter(Adapter adapter) {
        if(mBaseAdapter != null) {
            mBaseAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mBaseAdapter = (adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null);
        if(mBaseAdapter != null) {
            mBaseAdapter.registerDataSetObserver(mObserver);
        }
        requestLayout();
    }

    public int getIntegerSelection() {
        // Rounds half up, so 2.5 selects item 3 and 2.49 selects item 2.
        return Math.round(mSelection);
    }

    public float getSelection() {
        return mSelection;
    }

    public void setSelection(int position) {
        setSelection((float) position);
    }

    public void setSelection(float position) {
        // With no items, min gives -1 and max lifts it to 0; 7.4 with 5 items becomes 4.
        // forceLayout then applies the new selection at once.
        mSelection = Math.max(Math.min(getItemCount() - 1, position), 0);
        forceLayout();
    }

    public int getItemCount() {
        return (mAdapter == null ? 0 : mAdapter.getCount());
    }

    public void setOrientation(int orientation) {
        if(mOrientation != orientation) {
            mOrientation = orientation;
            requestLayout();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        parentWidthMeasureSpec = widthMeasureSpec;
        parentHeightMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Alpha rises from 0.13 at offset 0 to full at offset 0.87 and above. Before Honeycomb, the
     * ImageView integer alpha 0 to 255 is used, so offset 0 gives 33. forceLayout marks the child
     * so its next measure recomputes its size from the new offset.
     */
    protected void setupChild(PagedPhotoImageView child, float offset) {
        if(child != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                child.setAlpha(Math.min(1f, 0.13f + offset));
            }
            else {
                child.setAlpha(Math.round(255f * Math.min(1f, 0.13f + offset)));
            }

            child.setOffset(offset);
            child.setOrientation(mOrientation);
            child.forceLayout();
        }
    }

    /**
     * The list's own screen position, read on the first call and reused afterward.
     */
    private int[] mLocationOnScreen;
    /**
     * Returns the current item's absolute screen x and, for y, its bottom edge measured from the
     * list's top on screen; both stay 0 with no child. Example: list at screen y 100 and child top
     * at 250 with height 80 give y 230.
     */
    public int[] getCurrentSelectionLocation() {
        View selectedView = this.getChildAt(0);
        int[] location = new int[2];
        if(selectedView != null) {
            if(mLocationOnScreen == null) {
                mLocationOnScreen = new int[2];
                this.getLocationOnScreen(mLocationOnScreen);
            }

            selectedView.getLocationOnScreen(location);
            location[1] = location[1] - mLocationOnScreen[1] + selectedView.getMeasuredHeight();

        }
        return location;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Kept so forceLayout can rerun this method with the same bounds.
        mLayoutRect.set(l,t,r,b);

        int i = 0;
        int childCount = 0;
        childCount = getChildCount();
        View child = null;
        PagedPhotoImageView childList = null;
        Adapter adapter = getAdapter();
        int itemCount = getItemCount();
        int j = 0;
        int position = 0;
        // A smaller data set or a new adapter may leave the selection past the last item.
        mSelection = Math.max(Math.min(itemCount - 1, mSelection), 0);
        float selection = getSelection();
        int currentSelection = getIntegerSelection();
        // Closeness of the selection to the current item, from 1 when exactly on it down to 0.5
        // halfway. Example: 2.3 rounds to 2 and 2.7 rounds to 3, and both give 0.7.
        float currentSelectionOffset = 1f - Math.abs(selection - (float) currentSelection);
        View prevChild = null;
        View nextChild = null;
        View selectedView = null;
        // With no items this block is skipped, j stays 0, and the loop at the end removes every
        // child.
        if (itemCount > 0)
        {
            j = 0;
            // The existing child at the same index is offered to the adapter as convertView. It is
            // only offered if the view type recorded for that index matches; otherwise it is
            // removed, and the adapter's new view takes its place.
            child = (childCount > j ? getChildAt(j) : null);
            int itemViewType = adapter.getItemViewType(currentSelection);
            if(child != null && mViewTypes.get(j, -1) != itemViewType) {
                removeViewAt(j);
                child = null;
            }



            View view = adapter.getView(currentSelection, child, this);
            // A different view from the adapter replaces the offered child at the same index, so
            // the index order holds.
            if((view != child) && (child != null)) {
                removeViewAt(j);
                addView(view, j);
            } else if(child == null){
                addView(view, j);
            }

            // Recorded for the next pass's reuse check at this index.
            mViewTypes.put(j, itemViewType);

            // Each adapter view is cast here, so the adapter must return PagedPhotoImageView
            // instances.
            childList = (PagedPhotoImageView) view;
            this.setupChild(childList, currentSelectionOffset);
            // Measured after setupChild, so the size reflects the new offset.
            measureChild(view, parentWidthMeasureSpec, parentHeightMeasureSpec);
            selectedView = view;
            j++;
            // The previous item takes index 1 only when it exists; at selection 0 the next item
            // moves up to index 1.
            position = currentSelection - 1;
            // itemCount > j keeps the number of children at or below the item count.
            if (itemCount > j && position >= 0)
            {
                child = (childCount > j ? getChildAt(j) : null);
                itemViewType = adapter.getItemViewType(position);
                if(child != null && mViewTypes.get(j, -1) != itemViewType) {
                    removeViewAt(j);
                    child = null;
                }

                view = adapter.getView(position, child, this);
                if((view != child) && (child != null)) {
                    removeViewAt(j);
                    addView(view, j);
                } else if(child == null){
                    addView(view, j);
                }

                mViewTypes.put(j, itemViewType);
                childList = (PagedPhotoImageView) view;
                // The previous item grows only while the selection lies before the current item:
                // 2.7, rounded to 3, gives it 0.3. Otherwise it gets 0.
                this.setupChild(childList, selection > (float) currentSelection ? 0f : (1f - currentSelectionOffset));
                measureChild(view, parentWidthMeasureSpec, parentHeightMeasureSpec);
                prevChild = view;
                j++;
            }
            position = currentSelection + 1;
            if (itemCount > j && position < itemCount)
            {
                child = (childCount > j ? getChildAt(j) : null);
                itemViewType = adapter.getItemViewType(position);
                if(child != null && mViewTypes.get(j, -1) != itemViewType) {
                    removeViewAt(j);
                    child = null;
                }

                view = adapter.getView(position, child, this);
                if((view != child) && (child != null)) {
                    removeViewAt(j);
                    addView(view, j);
                } else if(child == null){
                    addView(view, j);
                }

                mViewTypes.put(j, itemViewType);
                childList = (PagedPhotoImageView) view;
                // Mirror of the previous item: at 2.3 the next item gets 0.3, while at 2.7 it gets
                // 0.
                this.setupChild(childList, selection < (float) currentSelection ? 0f : (1f - currentSelectionOffset));
                measureChild(view, parentWidthMeasureSpec, parentHeightMeasureSpec);
                nextChild = view;
                j++;
            }


            // Only these two orientation values are laid out; any other leaves the children
            // measured but unpositioned.
            switch(mOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:{ // vertical

                    int selectedHeight = selectedView.getMeasuredHeight();
                    // Half the sum of the current and approaching items' heights is the distance
                    // between their centres, used as the full shift between them. It is 0 when the
                    // selection is whole or no neighbour lies that way.
                    int spacerSize = (selection > (float)currentSelection && nextChild != null ? (selectedHeight + nextChild.getMeasuredHeight()) / 2 : (selection < (float)currentSelection && prevChild != null ? (selectedHeight + prevChild.getMeasuredHeight()) / 2 : 0));
                    // Example: heights 100 and 60 at selection 2.3 give a spacer of 80 and an
                    // offset of round(80 × -0.3) = -24. This moves the strip 24 px up, toward the
                    // next item.
                    int spacerOffset = Math.round((float)spacerSize * ((float)currentSelection - selection));

                    view = selectedView;
                    // Centres the current item vertically, then shifts it by the spacer offset;
                    // the neighbours are stacked on its edges.
                    int _t0 = getMeasuredHeight() / 2 - view.getMeasuredHeight() / 2 + spacerOffset;
                    int _b0 = _t0 + view.getMeasuredHeight();
                    int right = getMeasuredWidth();
                    view.layout(0, _t0, right, _b0);

                    if(prevChild != null) {
                        prevChild.layout(0, _t0 - prevChild.getMeasuredHeight(), right, _t0);
                        // _t0 now tracks the top edge of the filled area, where the next earlier
                        // item is stacked.
                        _t0 -= prevChild.getMeasuredHeight();
                    }

                    if(nextChild != null) {
                        nextChild.layout(0, _b0, right, _b0 + nextChild.getMeasuredHeight());
                        _b0 += nextChild.getMeasuredHeight();
                    }

                    position = currentSelection - 2;
                    // Adds items further before until the filled top edge reaches the list's top
                    // or the items run out. These children get offset 0 in the loop after the
                    // switch.
                    while (itemCount > j && position >= 0 && _t0 > 0)
                    {
                        child = (childCount > j ? getChildAt(j) : null);
                        itemViewType = adapter.getItemViewType(position);
                        if(child != null && mViewTypes.get(j, -1) != itemViewType) {
                            removeViewAt(j);
                            child = null;
                        }

                        view = adapter.getView(position, child, this);
                        if((view != child) && (child != null)) {
                            removeViewAt(j);
                            addView(view, j);
                        } else if(child == null){
                            addView(view, j);
                        }

                        mViewTypes.put(j, itemViewType);
                        measureChild(view, parentWidthMeasureSpec, parentHeightMeasureSpec);
                        j++;
                        view.layout(0, _t0 - view.getMeasuredHeight(), right, _t0);
                        _t0 -= view.getMeasuredHeight();
                        position--;
                    }
                    // _t0 is reused as the bottom limit, the list's measured height.
                    _t0 = getMeasuredHeight();
                    position = currentSelection + 2;
                    // Adds items further after until the filled bottom edge reaches that limit;
                    // itemCount > j still caps the total number of children.
                    while (itemCount > j && position < itemCount && _b0 < _t0)
                    {
                        child = (childCount > j ? getChildAt(j) : null);
                        itemViewType = adapter.getItemViewType(position);
                        if(child != null && mViewTypes.get(j, -1) != itemViewType) {
                            removeViewAt(j);
                            child = null;
                        }

                        view = adapter.getView(position, child, this);
                        if((view != child) && (child != null)) {
                            removeViewAt(j);
                            addView(view, j);
                        } else if(child == null){
                            addView(view, j);
                        }

                        mViewTypes.put(j, itemViewType);
                        measureChild(view, parentWidthMeasureSpec, parentHeightMeasureSpec);
                        j++;
                        view.layout(0, _b0, right, _b0 + view.getMeasuredHeight());
                        _b0 += view.getMeasuredHeight();
                        position++;
                    }
                    break;
                }

                // Same steps as the vertical case, using widths and left and right edges; each
                // child spans the list's full height.
                case Configuration.ORIENTATION_LANDSCAPE:{ // horizontal

                    int selectedWidth = selectedView.getMeasuredWidth();
                    int spacerSize = (selection > (float)currentSelection && nextChild != null ? (selectedWidth + nextChild.getMeasuredWidth()) / 2 : (selection < (float)currentSelection && prevChild != null ? (selectedWidth + prevChild.getMeasuredWidth()) / 2 : 0));
                    // Example: current width 100 and previous width 60 at selection 2.7 give
                    // current item 3, a spacer of 80, and an offset of round(80 × 0.3) = 24. This
                    // moves the strip right, toward the previous item.
                    int spacerOffset = Math.round((float)spacerSize * ((float)currentSelection - selection));

                    view = selectedView;
                    int _l0 = getMeasuredWidth()/2 - view.getMeasuredWidth()/2 + spacerOffset;
                    int _r0 = _l0 + view.getMeasuredWidth();
                    int bottom = getMeasuredHeight();
                    view.layout(_l0, 0, _r0, bottom);

                    if(prevChild != null) {
                        prevChild.layout(_l0 - prevChild.getMeasuredWidth(), 0, _l0, bottom);
                        _l0 -= prevChild.getMeasuredWidth();
                    }

                    if(nextChild != null) {
                        nextChild.layout(_r0, 0, _r0 + nextChild.getMeasuredWidth(), bottom);
                        _r0 += nextChild.getMeasuredWidth();
                    }

                    position = currentSelection - 2;
                    while (itemCount > j && position >= 0 && _l0 > 0)
                    {
                        child = (childCount > j ? getChildAt(j) : null);
                        itemViewType = adapter.getItemViewType(position);
                        if(child != null && mViewTypes.get(j, -1) != itemViewType) {
                            removeViewAt(j);
                            child = null;
                        }

                        view = adapter.getView(position, child, this);
                        if((view != child) && (child != null)) {
                            removeViewAt(j);
                            addView(view, j);
                        } else if(child == null){
                            addView(view, j);
                        }

                        mViewTypes.put(j, itemViewType);
                        measureChild(view, parentWidthMeasureSpec, parentHeightMeasureSpec);
                        j++;
                        view.layout(_l0 - view.getMeasuredWidth(), 0, _l0, bottom);
                        _l0 -= view.getMeasuredWidth();
                        position--;
                    }
                    // _l0 is reused as the right limit, the list's measured width.
                    _l0 = getMeasuredWidth();
                    position = currentSelection + 2;
                    while (itemCount > j && position < itemCount && _r0 < _l0)
                    {
                        child = (childCount > j ? getChildAt(j) : null);
                        itemViewType = adapter.getItemViewType(position);
                        if(child != null && mViewTypes.get(j, -1) != itemViewType) {
                            removeViewAt(j);
                            child = null;
                        }

                        view = adapter.getView(position, child, this);
                        if((view != child) && (child != null)) {
                            removeViewAt(j);
                            addView(view, j);
                        } else if(child == null){
                            addView(view, j);
                        }

                        mViewTypes.put(j, itemViewType);
                        measureChild(view, parentWidthMeasureSpec, parentHeightMeasureSpec);
                        j++;
                        view.layout(_r0, 0, _r0 + view.getMeasuredWidth(), bottom);
                        _r0 += view.getMeasuredWidth();
                        position++;
                    }
                    break;
                }
            }

            // Every child other than the current item and its two neighbours gets offset 0 and the
            // lowest alpha. The loop runs to the item count, and indexes past the last child give
            // null, which is skipped.
            for (i = 0; i < getItemCount(); i++)
            {
                child = getChildAt(i);
                if (child != null && child != nextChild && child != prevChild && child != selectedView)
                {
                    childList = (PagedPhotoImageView) child;
                    this.setupChild(childList, 0f);
                }
            }

            // The neighbour the selection moves toward gets 1 minus the closeness, and the other
            // gets 0; setupChild ignores a missing neighbour.
            if(selection > (float)currentSelection) {
                this.setupChild((PagedPhotoImageView) nextChild, 1f - currentSelectionOffset);
                this.setupChild((PagedPhotoImageView) prevChild, 0f);
            } else {
                this.setupChild((PagedPhotoImageView) prevChild, 1f - currentSelectionOffset);
                this.setupChild((PagedPhotoImageView) nextChild, 0f);
            }
        }
        // Removes the leftover children from index j onward. childCount was read before reuse, and
        // each reuse or replacement kept the count while new children only append past it, so
        // childCount - j removals clear the tail. Example: 7 children and j of 5 remove two.
        for (i = childCount; j < i; i -= 1)
        {
            removeViewAt(j);
        }
    }

    @Override
    public int getPaddingLeft() {
        return 0;
    }

    @Override
    public int getPaddingTop() {
        return 0;
    }

    @Override
    public int getPaddingBottom() {
        return 0;
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int childWidthSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                0, lp.width);
        int childHeightSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                0, lp.height);
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void forceLayout() {
        super.forceLayout();
        onLayout(false, mLayoutRect.left, mLayoutRect.top, mLayoutRect.right, mLayoutRect.bottom);
    }

    public void resolveRtlPropertiesIfNeeded_2() {}
}
