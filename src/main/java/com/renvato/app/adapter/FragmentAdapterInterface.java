package com.renvato.app.adapter;

import com.renvato.app.widget.ListViewViewPager;

/**
 * A pager adapter whose pages hold lists: gives the page at an index, or null while that page
 * does not exist.
 */
public interface FragmentAdapterInterface {

	public ListViewViewPager.ListViewProvider getFragment(int index);
}
