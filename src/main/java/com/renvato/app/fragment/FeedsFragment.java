/*
 * A section that shows one FeedFragment per event in a vertical ListViewViewPager. The adapter
 * records each page it creates in mFragments by position and drops it when the page is destroyed.
 * This lets setEventIndex reach the current event's page and its pages above and below, to scroll
 * their lists and set their arrows. Pages created directly above or below the current event get a
 * pending scroll request to the bottom or top.
 */
package com.renvato.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.SmoothVerticalViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvato.R;
import com.renvato.app.adapter.FragmentAdapterInterface;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.base.SectionFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Util;
import com.renvato.app.widget.ListViewViewPager;

/**
 * ViewPager fragment for the event feeds. Displays one FeedFragment per event
 * and posts setting the current item
 */
public class FeedsFragment extends SectionFragment {

	private ListViewViewPager mViewPager;
	/**
	 * Holds only pages the adapter currently keeps alive, so get returns null for any other
	 * position.
	 */
	private SparseArrayCompat<FeedFragment> mFragments = new SparseArrayCompat<FeedFragment>();

	public FeedsFragment() {
		// NOP
	}

	public FeedsFragment(Section section) {
		super(section);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps this fragment object and its mFragments map across
		// configuration changes.
		setRetainInstance(true);
	}

	/**
	 * ViewPager adapter for the vertical pager, keeps track of the created
	 * FeedFragments
	 */
	public class FeedsAdapter extends FragmentStatePagerAdapter implements FragmentAdapterInterface {

		public FeedsAdapter(FragmentManager fm) {
			super(fm);
		}

		// Feed Fragment per page
		@Override
		public Fragment getItem(final int index) {

			FeedFragment fragment = FeedFragment.newInstance(index);
			// For example, with event index 3, page 2 opens scrolled to its bottom and page 4
			// opens scrolled to its top.
			if (index == getEventIndex() - 1) {
				fragment.setShouldScrollToBottom(true);
			} else if (index == getEventIndex() + 1) {
				fragment.setShouldScrollToTop(true);
			}
			mFragments.put(index, fragment);
			return fragment;
		}

		// return the number of events
		@Override
		public int getCount() {
			return Manager.getEventsManager().size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Removing the entry stops the map from pointing at a page whose fragment the adapter
			// has destroyed.
			mFragments.remove(position);
		}

		@Override
		public FeedFragment getFragment(int index) {
			return mFragments.get(index);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_verticalpager, container, false);
		mViewPager = (ListViewViewPager) v.findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(this);
		// An offscreen limit equal to the event count keeps every feed page created.
		mViewPager.setOffscreenPageLimit(Manager.getEventsManager().size());
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final PagerAdapter adapter = new FeedsAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);

		// Posting delays setCurrentItem until the pager has taken in the new adapter.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				mViewPager.setCurrentItem(getEventIndex());
			}
		});
	}

	@Override
	public SmoothVerticalViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	public void setEventIndex(Section section, int index, boolean scrolledDown) {
		super.setEventIndex(section, index, scrolledDown);
		// Either neighbour may be missing from the map, for example at the first or last index, so
		// each one is null-checked together with its list view.
		FeedFragment above = mFragments.get(index - 1);
		FeedFragment below = mFragments.get(index + 1);

		if (above != null && above.getListView() != null) {
			Util.scrollListView(above.getListView(), false);
			// The page above gets arrow rotation 90, while the current and lower pages get 270.
			above.setArrowRotation(90);
			above.update();
		}
		if (below != null && below.getListView() != null) {
			Util.scrollListView(below.getListView(), true);
			below.setArrowRotation(270);

			// The arrow is disabled when index + 2 equals the tracked page count. For example,
			// with 4 tracked pages and index 2, the page below is 3, the last one. When every page
			// is tracked, this disables the arrow on the last page.
			below.setArrowEnabled(index + 2 == mFragments.size() ? false : true);
			below.update();
		}

		FeedFragment current = mFragments.get(index);
		if (current != null && current.getListView() != null) {
			current.setArrowRotation(270);
			// The current list is scrolled, in the direction given by scrolledDown, only when the
			// section argument differs from this fragment's section.
			if (section != getSection()) {
				Util.scrollListView(current.getListView(), scrolledDown);
			}
			current.update();
		}
	}
}
