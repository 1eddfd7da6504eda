/*
 * Base for a section page that owns a vertical pager and forwards that pager's events to its host
 * activity, tagged with the section. The section ordinal and the selected page index live in the
 * fragment arguments, so subclasses and the pager callbacks read one shared value. On each
 * selection, onPageSelected stores the new index through setEventIndex before telling the
 * activity.
 */
package com.renvato.app.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.SmoothVerticalViewPager;
import android.support.v4.view.ViewPager;

import com.renvato.app.constants.Section;

public abstract class SectionFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    protected OnChildPageChangeListener mPageChangeListener;

    public SectionFragment(Section section) {
        Bundle bundle = new Bundle();
        bundle.putInt("section", section.ordinal());
        setArguments(bundle);
    }

    public SectionFragment() {

    }

    public Section getSection() {
        // The section is stored as its enum ordinal and turned back into a Section through
        // Section.get.
        return Section.get(getArguments().getInt("section"));
    }

    public int getEventIndex() {
        // Returns 0 until setEventIndex stores an index, because Bundle.getInt returns 0 for a
        // missing key.
        return getArguments().getInt("index");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrollStateChanged(getSection(), state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrolled(getSection(), position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The direction is computed from the old index before setEventIndex overwrites it; e.g.
        // stored 2 and selected 3 gives scrolledDown true.
        setEventIndex(getSection(), position, getEventIndex() < position);
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(getSection(), position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to implement OnChildPageChangeListener, or this cast throws
        // ClassCastException.
        mPageChangeListener = (OnChildPageChangeListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that pager callbacks after detach reach no activity.
        mPageChangeListener = null;
    }

    public void setEventIndex(Section section, int index, boolean scrolledDown) {
        // The pager jumps without animation, and only when the index differs from the stored one.
        if (getViewPager() != null && getEventIndex() != index) {
            getViewPager().setCurrentItem(index, false);
        }
        getArguments().putInt("index", index);
    }

    public abstract SmoothVerticalViewPager getViewPager();

    public interface OnChildPageChangeListener {

        void onPageScrollStateChanged(Section section, int state);

        void onPageScrolled(Section section, int position, float offset, int offsetPixels);

        void onPageSelected(Section section, int position);

    }

}
