/*
 * Hosts a vertical pager with one PhotoFragment per event and keeps this fragment instance across
 * activity recreation. The pager's adapter creates pages on demand, records each in a sparse array
 * keyed by event index, and drops the entry when the pager destroys that page. setEventIndex reads
 * that array to scroll and re-arrow the current page and its neighbours above and below.
 * onActivityCreated installs the adapter and posts the jump to the current event, which needs the
 * pager created in onCreateView.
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

public class PhotosFragment extends SectionFragment {

    private ListViewViewPager mViewPager;

    public PhotosFragment() { }

    public PhotosFragment(Section section) {
        super(section);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verticalpager, container, false);

        /* Finds the pager in the layout. */
        mViewPager = (ListViewViewPager) v.findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(this);
        // A limit equal to the event count keeps every page alive instead of only the adjacent
        // ones; with 5 events, all 5 pages stay created and stored in mFragments.
        mViewPager.setOffscreenPageLimit(Manager.getEventsManager().size());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager makes the pages children of this fragment rather than of the
        // activity.
        PagerAdapter adapter = new PhotosAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // Posted to the pager's queue, so the jump to the current event runs after this callback
        // returns.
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

    /*
     * Store all instantiated fragments
     */
    private SparseArrayCompat<PhotoFragment> mFragments = new SparseArrayCompat<PhotoFragment>();

    @Override
    public void setEventIndex(Section section, int eventIndex, boolean scrolledDown) {
        super.setEventIndex(section, eventIndex, scrolledDown);

        // Index -1 or one past the last page returns null, so the first and last events simply
        // skip the missing neighbour.
        PhotoFragment previous = mFragments.get(eventIndex - 1);
        PhotoFragment next = mFragments.get(eventIndex + 1);

        if(previous != null && previous.getListView() != null) {
            Util.scrollListView(previous.getListView(), false);
            previous.setArrowRotation(90);
            previous.update();
        }

        if(next != null && next.getListView() != null) {
            Util.scrollListView(next.getListView(), true);
            next.setArrowRotation(270);
            // mFragments.size() counts stored pages, not events: with pages 0 to 4 stored (size 5)
            // and eventIndex 3, the next page at 4 gets its arrow disabled.
            next.setArrowEnabled(!(eventIndex + 2 == mFragments.size()));
            next.update();
        }

        // The current page is only scrolled when the section passed in differs from getSection(),
        // in the direction given by scrolledDown.
        PhotoFragment page = mFragments.get(eventIndex);
        if(page != null && page.getListView() != null) {
            page.setArrowRotation(270);
            page.update();

            /* Scrolls to down or top */
            if(section != getSection()) {
                Util.scrollListView(page.getListView(), scrolledDown);
            }
        }
    }


    /**
     * An adapter used by the pager.
     *
     */
    public class PhotosAdapter extends FragmentStatePagerAdapter implements FragmentAdapterInterface {

        public PhotosAdapter(FragmentManager fm) {
            super(fm);   
        }

        /**
         * With current event 2, page 1 is marked to open at its bottom and page 3 at its top;
         * other pages get no flag, and the new page replaces any earlier entry at that index.
         */
        @Override
        public Fragment getItem(int index) {
            PhotoFragment f = PhotoFragment.newInstance(index);

            /* Marks the fragment for index - 1 to scroll to bottom 
             * and the fragment for index + 1 to scroll to top */
            if(index == getEventIndex() - 1) {
                f.setShouldScrollToBottom(true);
            } else if(index == getEventIndex() + 1) {
                f.setShouldScrollToTop(true);
            }

            /* Stores the fragment in the map */
            mFragments.put(index, f);

            return f;
        }

        @Override
        public int getCount() {
            // Matches the offscreen page limit set in onCreateView.
            return Manager.getEventsManager().size();
        }

        /**
         * Removing the entry after the base destroy keeps setEventIndex from updating a page the
         * pager has already torn down.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            /* Do the destroying. */
            super.destroyItem(container, position, object);

            /* Remove the fragment from the map */
            mFragments.remove(position);
        }

        /**
         * Returns null for an index whose page was never created or has been destroyed.
         */
        @Override
        public PhotoFragment getFragment(int index) {
            return mFragments.get(index);
        }
    }
}
