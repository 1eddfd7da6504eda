/*
 * Shows one child page per event in a vertical pager, sized by the events manager's count.
 * VideosAdapter creates each VideoFragment and records it in mFragments by position, then removes
 * it when the pager destroys it, so setEventIndex can reach the pages next to the selected one.
 * When a page is selected, the inherited page listener calls setEventIndex. That method scrolls
 * the neighbouring lists and sets arrow rotation and enablement for the previous, next and current
 * pages. The adapter is attached in onActivityCreated, after onCreateView has created the pager.
 */
package com.renvato.app.fragment;

import android.os.Bundle;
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

import se.evrato.util.LogUtil;

public class VideosFragment extends SectionFragment {

    private ListViewViewPager mViewPager;

    /**
     * Live child pages keyed by pager position, filled by getItem and emptied by destroyItem. A
     * lookup of a position the pager does not hold returns null.
     */
    private SparseArrayCompat<VideoFragment> mFragments = new SparseArrayCompat<VideoFragment>();

    public VideosFragment() {
    }

    public VideosFragment(Section section) {
        super(section);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so mFragments and the arguments
        // holding the index persist with it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verticalpager, container, false);
        mViewPager = (ListViewViewPager) v.findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(this);
        // The offscreen limit equals the event count, so the pager keeps every page alive rather
        // than only those next to the current one.
        mViewPager.setOffscreenPageLimit(Manager.getEventsManager().size());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PagerAdapter adapter = new VideosAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // Selecting the stored index is posted to run after the adapter is in place. A fragment
        // with no stored index reads 0 from its arguments and starts at the first page.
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

        LogUtil.d("VideosFragment", "setEventIndex, page: " + index + "; section: " + section);

        // For the first page (index 0) the key -1 never exists, so before is null and its block is
        // skipped; the same holds for after past the last held page.
        VideoFragment before = mFragments.get(index - 1);
        VideoFragment after = mFragments.get(index + 1);

        if (before != null && before.getListView() != null) {
            Util.scrollListView(before.getListView(), false);
            before.setArrowRotation(90);
            before.update();
        }

        if (after != null && after.getListView() != null) {
            Util.scrollListView(after.getListView(), true);
            after.setArrowRotation(270);
            // The next page's arrow is turned off when that page is the last held fragment; e.g.
            // index 3 with five held fragments gives 3 + 2 == 5, so the arrow is disabled.
            after.setArrowEnabled(index + 2 == mFragments.size() ? false : true);
            after.update();
        }

        VideoFragment current = mFragments.get(index);
        if (current != null && current.getListView() != null) {
            current.setArrowRotation(270);
            current.update();

            // The current list is scrolled only when the change comes from another section, to the
            // top or bottom according to scrolledDown.
            if (section != getSection()) {
                Util.scrollListView(current.getListView(), scrolledDown);
            }
        }
    }

    public class VideosAdapter extends FragmentStatePagerAdapter implements FragmentAdapterInterface {

        public VideosAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int index) {
            VideoFragment f = VideoFragment.newInstance(index);
            // The page just above the stored index is flagged to scroll to its bottom, and the
            // page just below is flagged to scroll to its top.
            if (index == getEventIndex() - 1) {
                f.setShouldScrollToBottom(true);
            } else if (index == getEventIndex() + 1) {
                f.setShouldScrollToTop(true);
            }

            mFragments.put(index, f);

            return f;
        }

        @Override
        public int getCount() {
            return Manager.getEventsManager().size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragments.remove(position);
        }

        @Override
        public VideoFragment getFragment(int index) {
            return mFragments.get(index);
        }
    }

}
