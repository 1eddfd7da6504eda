/*
 * Shows a list of Photo items as a collage. The caller's adapter becomes the outer adapter, and a
 * generated inner BaseAdapter turns its photos into rows, each row a resource layout holding a
 * fixed number of image slots. Rows cycle through the layouts, and a row-to-first-photo list built
 * lazily in getCount links each row to its photos. Photo positions pass through a permutation
 * chosen by Order, so images and click callbacks see the reordered data. setAdapter must run
 * first; an observer on the outer adapter rebuilds the permutation and rows whenever its data
 * changes.
 */
package se.evrato.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvato.R;
import com.renvato.api.model.Photo;
import com.renvato.app.constants.Section;
import com.renvato.app.util.ImageUtil;
import com.renvato.app.util.Version;
import com.renvato.app.widget.RedbullListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import se.evrato.util.NewImageLoader;

public class CollageListView extends RedbullListView {
	
	public interface PhotoClickListener
	{
		/**
		 * Receives the tapped image view, the photo, and that photo's position in the outer
		 * adapter after reordering.
		 */
		public void onClick(View widget, Photo p, int position);
	}
	
	public enum Order
	{
		DEFAULT, REVERSE, SHUFFLE
	}
	
	private Order mOrderTransform = Order.DEFAULT;
	
	private int mPictureFramePaddingBetween;
	private int mPictureFramePaddingSurround;
	private Rect mPictureFramePaddingIntrinsic = new Rect();

	private LayoutInflater mInflater;
	private PhotoClickListener mPhotoClickListener;

	/**
	 * Maps display position to outer adapter position; a permutation of 0 to count minus one,
	 * rebuilt when the data, order or adapter changes.
	 */
	private List<Integer> mTransform;
	
	/**
	 * Seed for SHUFFLE; the same seed with the same count gives the same permutation, so a
	 * shuffled collage keeps its order when the transform is rebuilt.
	 */
	private long mShuffleSeed;
	
	/**
	 * After setAdapter both hold the same generated adapter; the observer notifies mInnerAdapter,
	 * while setOrder and internalNotifyDataSetChanged use mInnermostAdapter.
	 */
	private BaseAdapter mInnermostAdapter = null;
	private BaseAdapter mInnerAdapter = null;
	private ListAdapter mOuterAdapter = null;
	private DataSetObserver mObserver = null;
	/**
	 * Row to index of its first photo in the outer adapter; appended to in getCount, and cleared
	 * when the outer data changes or another adapter is set.
	 */
	private final List<Integer> mGroupToIndex = new ArrayList<Integer>();
	/**
	 * Maps outer index to row, with one entry per image slot, so a row of size three adds its
	 * number three times; trailing slots beyond the data are included.
	 */
	private final List<Integer> mIndexToGroup = new ArrayList<Integer>();
	/**
	 * Maps row position to a count; isExpandedOnScreen treats any positive value as expanded, and
	 * clearPreviousSelection empties it.
	 */
	private SparseIntArray mExpandedItems;
	/**
	 * A value of zero or less means photo URLs are used as given; a positive value makes ImageUtil
	 * pick a URL for that width.
	 */
	private int mMaxImgWidth = -1;
	
    private NewImageLoader.Loader mLoader;
    /**
     * Page index checked with Version before loading images; when it is not accepted for the
     * photos section, slots are cleared instead.
     */
    private int mIndex;
    
	public CollageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CollageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CollageListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Time-based default seed, so each new view shuffles differently until setShuffleSeed or
		// shuffle(seed) sets one.
		mShuffleSeed = System.currentTimeMillis();
		mInflater = LayoutInflater.from(getContext());
		mTransform = new ArrayList<Integer>();
		
		// Rows carry their own padding, so the selector is transparent and dividers are removed.
		setSelector(getResources().getDrawable(android.R.color.transparent));
		setDivider(null);
		setDividerHeight(0);
		
		mExpandedItems = new SparseIntArray();

        mLoader = new NewImageLoader.Loader()
        .cache()
        .persist();

	}
	
	public void setIndex(int index){
	    mIndex = index;
	}

    /**
     * Climbs from v until the parent is stopAt, or, when stopAt is null, the first ListView
     * ancestor. It returns the last View passed, which is the row containing v; a v with no parent
     * is returned itself.
     */
    private View getParentListItemView(View v, ViewGroup stopAt) {
        View item = v;
        ViewParent parent = v.getParent();

        while (parent != null && 
                (stopAt != null ? parent != stopAt : 
                !(parent instanceof ListView))) {
            if (parent instanceof View) {
                item = (View) parent;
            }
            parent = parent.getParent();
        }

        return item;
    }

    private int getListItemViewPosition(View listItemView) {
        // Reads the tag that getView sets on every row; on a view without it, unboxing the null
        // throws, which both callers catch.
        return (Integer) listItemView.getTag(R.id.collage_group_position);
    }

    private boolean isExpandedOnScreen() {
        for (int i = 0; i < getChildCount(); i++) {
            try {
                View child = getChildAt(i);
                if (child != null) {
                    int pos = getListItemViewPosition(child);
                    // SparseIntArray returns 0 for rows never stored, so only stored positive
                    // values count.
                    if (mExpandedItems.get(pos) > 0)
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void clearPreviousSelection() {
        mExpandedItems.clear();

        try {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                if (child != null) {
                    getListItemViewPosition(child);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Builds the identity list 0 to count minus one, then reverses it or shuffles it with the
	 * seed; four photos under REVERSE give 3, 2, 1, 0. A null adapter gives null, which
	 * getTransformedPosition treats as no mapping.
	 */
	public List<Integer> getPositionTransform(ListAdapter adapter) {
		List<Integer> ret = null;
		if (adapter != null) {
			final int count = adapter.getCount();
			ret = new ArrayList<Integer>(count);
			for (int i = 0; i < count; ++i) {
				ret.add(i);
			}
			switch (this.getOrder()) {
			case REVERSE:
				Collections.reverse(ret);
				break;
			case SHUFFLE: {
				Collections.shuffle(ret, new Random(mShuffleSeed));
				break;
			}
			case DEFAULT:
			default:
				break;
			}
		}
		
		return ret;
	}
	
	protected int getTransformedPosition(int position) {
		int ret = position;
		// An out-of-range position, or a missing outer adapter or transform, passes through
		// unchanged.
		if (mOuterAdapter != null && mTransform != null && position >= 0 && position < mTransform.size()) {
			ret = mTransform.get(position);
		}
		return ret;
	}
	
	private void clearViewImage(View convertView) {
		if (convertView != null) {
			if (convertView instanceof ImageView) {
				final ImageView img = (ImageView) convertView;
				img.setImageDrawable(null);
			} else {
				convertView.setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * Reads three parallel resource arrays: image view ids, one layout per row type, and the slot
	 * count per type; entry i of the last two belongs to view type i. The padding dimensions are
	 * re-read here, so each setAdapter picks up current resources.
	 */
	protected BaseAdapter newAdapter() {
		final Resources res = getResources();
		final int[] group_ids;
		{
			final TypedArray typed_group_ids = res.obtainTypedArray(R.array.collage_group_items);
			group_ids = new int[typed_group_ids.length()];
			for (int i = 0; i < typed_group_ids.length(); i++)
			{
				group_ids[i] = typed_group_ids.getResourceId(i, 0); 
			}
		}
		
		final int[] group_layouts;
		{
			final TypedArray typed_group_layouts = res.obtainTypedArray(R.array.collage_group_layouts);
			group_layouts = new int[typed_group_layouts.length()];
			for (int i = 0; i < typed_group_layouts.length(); i++)
			{
				group_layouts[i] = typed_group_layouts.getResourceId(i, 0); 
			}
		}
		
		final int[] group_sizes;
		{
			final TypedArray typed_group_sizes = res.obtainTypedArray(R.array.collage_group_size);
			group_sizes = new int[typed_group_sizes.length()];
			for (int i = 0; i < typed_group_sizes.length(); ++i) {
				group_sizes[i] = typed_group_sizes.getInteger(i, 0);
			}
		}
		
		mPictureFramePaddingBetween = res.getDimensionPixelSize(R.dimen.collage_padding_between);
		mPictureFramePaddingSurround = res.getDimensionPixelSize(R.dimen.collage_padding_surround);
		
		return new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				final int height = getItemHeight(parent);
				// Starts at the row's first photo and advances once per slot in the loop below.
				int outerIndex =  mGroupToIndex.get(position);
                AbsListView.LayoutParams lp;
                FrameLayout container;
                ImageView[] subItemViews;

                // A new row is a FrameLayout wrapping the inflated group layout, with its image
                // views found once and kept in a tag. ListView hands back a recycled row only for
                // the same view type, so its stored array fits; only the position tag is
                // refreshed.
                if (convertView == null) {
                    lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
                    container = new FrameLayout(parent.getContext());
                    container.setTag(R.id.collage_group_position, Integer.valueOf(position));
                    
                    final View grp = mInflater.inflate(group_layouts[getItemViewType(position)], null);
                    container.addView(grp, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    container.setWillNotCacheDrawing(true);
                    
                    // Add all possible views for the typed groups
                    List<ImageView> listSubItemViews = new ArrayList<ImageView>();
                    // Collects slots in id order up to the type's size and stops at the first id
                    // missing from the layout, so a layout may hold fewer slots than its size.
                    for (int i = 0; i < group_ids.length && i < group_sizes[getItemViewType(position)]; ++i) {
                        final ImageView subItemView = (ImageView) grp.findViewById(group_ids[i]);
                        if (subItemView == null) {
                            break;
                        }
                        listSubItemViews.add(subItemView); 
                    }
                    subItemViews = listSubItemViews.toArray(new ImageView[listSubItemViews.size()]);
                    container.setTag(R.id.collage_group_subitems, subItemViews);

                } else {
                    container = (FrameLayout) convertView;
                    container.setTag(R.id.collage_group_position, Integer.valueOf(position));
                    lp = (AbsListView.LayoutParams) container.getLayoutParams();
                    subItemViews = (ImageView[]) container.getTag(R.id.collage_group_subitems);
                }
                
                // Listeners are set on every bind because each one captures this row's position; a
                // tap adds the slot index to the row's first photo and maps the sum through the
                // transform at tap time.
                for (int i = 0; i < group_ids.length && i < group_sizes[getItemViewType(position)]; ++i) {
                    final View subItemView = container.findViewById(group_ids[i]);
                    if (subItemView == null) {
                        break;
                    }
                    final int subItemIndex = i;
                    subItemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final int picture_position = getTransformedPosition(mGroupToIndex.get(position) + subItemIndex);
                                if (mPhotoClickListener != null)
                                    mPhotoClickListener.onClick(v, (Photo) mOuterAdapter.getItem(picture_position), picture_position);
                            }
                        }
                    );
                }

                final int padding_top;
                final int padding_bottom;
                
                // The first row gets the outer padding on top and the others get the gap between
                // rows; only the last row gets bottom padding, so no gap is doubled.
                if (position == 0)
                    padding_top = mPictureFramePaddingSurround;
                else
                    padding_top = mPictureFramePaddingBetween;

                if (position == getCount() - 1)
                    padding_bottom = mPictureFramePaddingSurround;
                else
                    padding_bottom = 0;

                // Row height is the item height plus these paddings, applied both as the minimum
                // height and in the layout params.
                final int newHeight = height + padding_top + padding_bottom;
                
                container.setMinimumHeight(newHeight);
                lp.height = newHeight;
                container.setLayoutParams(lp);
                container.setPadding(0, padding_top, 0, padding_bottom);

                final int outer_count;
                
                if (mOuterAdapter == null)
                    outer_count = 0;
                else
                    outer_count = mOuterAdapter.getCount();

                for (int i = 0; i < subItemViews.length; ++i) {
                    // Slots past the end of the data are hidden but keep their space. For example,
                    // with six photos and a last row starting at 5 with three slots, slots for 6
                    // and 7 are hidden.
                    if (outerIndex < outer_count) {
                        subItemViews[i].setVisibility(View.VISIBLE);

                        final int picture_position = getTransformedPosition(mGroupToIndex.get(position) + i);
                        final Photo p = (Photo) mOuterAdapter.getItem(picture_position);
                        if (p != null && subItemViews[i] != null) {
                            String url = p.getUrl();
                            if (mMaxImgWidth > 0) {
                                url = ImageUtil.getImageUrlByWidth(p.getUrl(), mMaxImgWidth);
                            }

                            // we should only load this if is the current page
                            if (Version.getVersion().isValidPosition(Section.PHOTOS.ordinal(), mIndex)) {
                                mLoader.setImageViewAndUrl(subItemViews[i], url).load();
                            }else {
                                // clear the image
                                subItemViews[i].setImageDrawable(null);
                            }
                        } else {
                            // A missing photo clears any image left over from a recycled row.
                            clearViewImage(subItemViews[i]);
                        }
                    } else {
                        subItemViews[i].setVisibility(View.INVISIBLE);
                        clearViewImage(subItemViews[i]);
                    }

                    ++outerIndex;
                }
				
				return container;
			}

			// Takes the width inside the outer padding and the intrinsic frame, scales it by
			// 10/16, and adds the gap and the frame's top and bottom. The result is capped at the
			// parent height minus one outer padding. Width 1000, outer padding 20, gap 10 and an
			// empty frame give (1000 - 40) * 10 / 16 + 10 = 610.
			private int getItemHeight(final ViewGroup parent) {
				final int parent_padding = mPictureFramePaddingSurround;
				final int height = 
						(parent.getWidth() - parent_padding * 2 - mPictureFramePaddingIntrinsic.left - mPictureFramePaddingIntrinsic.right) * 10 / 16 
						+ mPictureFramePaddingBetween + mPictureFramePaddingIntrinsic.top + mPictureFramePaddingIntrinsic.bottom;
				final int max = parent.getHeight() - parent_padding;
				return height > max ? max : height;
			}

			@Override
			public long getItemId(int pos) {
				// Rows have no items or ids of their own; photos come from the outer adapter
				// through mGroupToIndex and the transform.
				return 0;
			}

			@Override
			public Object getItem(int pos) {
				return null;
			}

			@Override
			public synchronized int getCount() {
				// Extends the row lists from where they stop, resuming at the next row and at the
				// photo after the last row's slots, until every photo is covered. Built rows are
				// kept, which is why the lists are cleared when the data changes. With slot sizes
				// 3 and 2 and six photos, rows start at 0, 3 and 5, giving three rows. An empty or
				// missing outer adapter gives 0 and leaves the lists alone.
				int ret = 0;
				if (mOuterAdapter != null && !mOuterAdapter.isEmpty()) {
					for (int target = mOuterAdapter.getCount(), pos_outer = mGroupToIndex.size(), pos_inner = mGroupToIndex.isEmpty() ? 0 : mGroupToIndex.get(mGroupToIndex.size() - 1) + group_sizes[getItemViewType(mGroupToIndex.size() - 1)]; pos_inner < target; ++pos_outer) {
						
						final int type = getItemViewType(pos_outer);
						final int size = group_sizes[type];
						for (int i = 0; i < size; ++i) {
							mIndexToGroup.add(pos_outer);
						}
						mGroupToIndex.add(pos_inner);
						pos_inner += size;
					}
					ret = mGroupToIndex.size();
				}
				return ret;
			}

			@Override
			public int getItemViewType(int position) {
				// Row n uses layout n modulo the number of layouts.
				return position % group_layouts.length;
			}

			@Override
			public int getViewTypeCount() {
				return group_layouts.length;
			}

		};
	}
	
	public void setMaxImageWidth(final int pWidth)
	{
		this.mMaxImgWidth = pWidth;
	}
	
	@Override
	public synchronized void setAdapter(final ListAdapter adapter) {
		// One observer is created per view and moved from the old outer adapter to the new one, so
		// only the current adapter's changes reach it.
		if (mObserver == null) {
			mObserver = new DataSetObserver () {
				@Override
				public void onChanged() {
					super.onChanged();
					// Rebuilds the order transform and the rows whenever the outer data changes.
					mTransform = getPositionTransform(mOuterAdapter);
					// Clearing is needed because getCount only appends; stale row starts would
					// point at the wrong photos.
					mGroupToIndex.clear();
					mIndexToGroup.clear();
					
					final BaseAdapter inner = mInnerAdapter;
					if (inner != null) {
						inner.notifyDataSetChanged();
					}
				}
	
				@Override
				public void onInvalidated() {
					super.onInvalidated();
					// Same rebuild as onChanged, but the inner adapter is told its data is invalid
					// rather than changed.
					mTransform = getPositionTransform(mOuterAdapter);
					mGroupToIndex.clear();
					mIndexToGroup.clear();
					
					final BaseAdapter inner = mInnerAdapter;
					if (inner != null) {
						inner.notifyDataSetInvalidated();
					}
				}
			};
		}
		
		if (mOuterAdapter != null) {
			mOuterAdapter.unregisterDataSetObserver(mObserver);
		}
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}

		mOuterAdapter = adapter;
		mTransform = getPositionTransform(mOuterAdapter);
		mGroupToIndex.clear();
		mIndexToGroup.clear();

		// Builds a fresh inner adapter each time, reloading the layout and size arrays, and hands
		// it to ListView.
		mInnermostAdapter = newAdapter();
		mInnerAdapter = mInnermostAdapter;
		super.setAdapter(mInnermostAdapter);
    }

	public void internalNotifyDataSetChanged()
	{
		// Call only after setAdapter; before it, the inner adapter is null.
		mInnermostAdapter.notifyDataSetChanged();
	}
	
	public void setOnPhotoClickListener(final PhotoClickListener photoClickListener) {
		mPhotoClickListener = photoClickListener;
	}
	
	public Order getOrder() {
		return mOrderTransform;
	}
	
	public void setOrder(final Order order) {
		mOrderTransform = order;
		final BaseAdapter inner = mInnermostAdapter;
		// Row grouping does not depend on order, so only the transform is rebuilt before the rows
		// are redrawn.
		mTransform = getPositionTransform(mOuterAdapter);
		if (inner != null) {
			inner.notifyDataSetChanged();
		}
	}
	
	public void setShuffleSeed(final long seed) {
		mShuffleSeed = seed;
	}
	
	public void shuffle() {
		shuffle(System.currentTimeMillis());
	}
	
	/**
	 * The seed is set before the order, so the rebuilt transform already uses it; the same seed
	 * twice gives the same order.
	 */
	public void shuffle(final long seed) {
		this.setShuffleSeed(seed);
		this.setOrder(Order.SHUFFLE);
	}
	
}
