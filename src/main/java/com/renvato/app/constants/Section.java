/*
 * Lists the main sections with their fragment classes. Ordinals serve as positions elsewhere;
 * VideoAdapter checks VIDEOS.ordinal(), so reordering the constants changes those positions.
 */
package com.renvato.app.constants;

import com.renvato.app.fragment.EventsFragment;
import com.renvato.app.fragment.FeedsFragment;
import com.renvato.app.fragment.OverviewFragment;
import com.renvato.app.fragment.PhotosFragment;
import com.renvato.app.fragment.VideosFragment;
import com.renvato.app.fragment.base.SectionFragment;

public enum Section {
    OVERVIEW(OverviewFragment.class),
    EVENTS(EventsFragment.class),
    FEED(FeedsFragment.class),
    VIDEOS(VideosFragment.class),
    PHOTOS(PhotosFragment.class);


    public Class<? extends SectionFragment> fragment;

    private Section(Class<? extends SectionFragment> fragment) {
        this.fragment = fragment;
    }

    public static Section get(int index) {
        Section[] tabs = Section.values();
        // Gives null past the end and throws on a negative index.
        return tabs.length > index ? tabs[index] : null;
    }

    public static int size() {
      return Section.values().length;
    }
}
