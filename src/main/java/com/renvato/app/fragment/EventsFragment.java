/*
 * A section that shows every event as a page in a vertical pager, with one EventFragment per
 * event. onCreateView inflates the pager and styles its overscroll, and onActivityCreated attaches
 * the adapter. A posted runnable then jumps to the section's current event index. The page count
 * comes from the events manager each time it is asked, so the pager follows the manager's event
 * list.
 */
package com.renvato.app.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.SmoothVerticalViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvato.R;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.base.SectionFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Util;

/**
 * ViewPager fragment for Events. Displays the Event ViewPager Fragment
 */
public class EventsFragment extends SectionFragment {

	/**
	 * Set in onCreateView and used later by onActivityCreated and getViewPager.
	 */
	private SmoothVerticalViewPager mViewPager;

	// constructor
	public EventsFragment(Section section) {
		super(section);
	}

	// Empty constructor for recreation
	public EventsFragment() {
	}

	// Adapter
	private static class EventsAdapter extends FragmentPagerAdapter {
		// constructor
		public EventsAdapter(FragmentManager fm) {
			super(fm);
		}

		// get EventFragment with new instance of index
		@Override
		public Fragment getItem(final int index) {
			return EventFragment.newInstance(index);
		}

		// return the number of events
		@Override
		public int getCount() {
			return Manager.getEventsManager().size();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_events, container, false);
		mViewPager = (SmoothVerticalViewPager) v.findViewById(R.id.pager);
		// Setting the offscreen limit to the event count keeps every page alive. With 5 events, up
		// to 5 pages on each side of the current one stay created.
		mViewPager.setOffscreenPageLimit(Manager.getEventsManager().size());
		mViewPager.setOnPageChangeListener(this);

		// setOverScrollMode exists only from API level 9 (Gingerbread), so older devices skip this
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mViewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		}

		// mutate() gives each drawable its own state, so the colour filters below do not change
		// other users of the same resources.
		Drawable overscrollGlow = getResources().getDrawable(R.drawable.overscroll_glow).mutate();
		Drawable overscrollEdge = getResources().getDrawable(R.drawable.overscroll_edge).mutate();

		// A MULTIPLY filter with black turns the glow and edge black while keeping their alpha
		// shape.
		overscrollGlow.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		overscrollEdge.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

		Drawable overscrollLogo = getResources().getDrawable(R.drawable.ic_banner).mutate();

		Util.setOverscrollDrawable(mViewPager, overscrollEdge, overscrollGlow, overscrollLogo);

		return v;
	}

	// create adapter
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Pages are children of this fragment, so they go through its child fragment manager.
		final PagerAdapter adapter = new EventsAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		// Posting delays the jump to the current event until a later pass of the message loop,
		// after the adapter has been set and the view attached.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				mViewPager.setCurrentItem(getEventIndex());
			}
		});
	}

	// get ViewPager
	@Override
	public SmoothVerticalViewPager getViewPager() {
		return mViewPager;
	}
}
