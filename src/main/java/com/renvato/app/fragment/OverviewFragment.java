package com.renvato.app.fragment;

import android.os.Bundle;
import android.support.v4.view.SmoothVerticalViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvato.R;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.base.SectionFragment;

/**
 * The overview section's page. It is an empty page: NavActivity draws the overview itself, in
 * its OverviewView, while this page is shown.
 */
public class OverviewFragment extends SectionFragment {

	public OverviewFragment() {
		// NOP
	}

	public OverviewFragment(Section section) {
		super(section);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_overview, container, false);
	}

	/**
	 * The page has no pager of its own.
	 */
	@Override
	public SmoothVerticalViewPager getViewPager() {
		return null;
	}
}
