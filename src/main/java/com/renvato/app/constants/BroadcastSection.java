/*
 * Lists the broadcast tabs in display order. Each tab pairs the fragment class that shows it with
 * a string resource for its title. get maps a tab index to its constant.
 */
package com.renvato.app.constants;

import com.renvato.R;
import com.renvato.app.fragment.LiveStoryFragment;
import com.renvato.app.fragment.SocialFragment;
import com.renvato.app.fragment.base.BroadcastSectionFragment;

public enum BroadcastSection {
    LIVESTORY(LiveStoryFragment.class, R.string.live_story),
    SOCIAL(SocialFragment.class, R.string.social);
    
    public Class<? extends BroadcastSectionFragment> fragment;
    private int nameRes;

    private BroadcastSection(Class<? extends BroadcastSectionFragment> fragment, int nameRes) {
        this.fragment = fragment;
        this.nameRes = nameRes;
    }

    public static BroadcastSection get(int index) {
        BroadcastSection[] tabs = BroadcastSection.values();
        // An index past the end gives null; for example, get(2) with two constants returns null. A
        // negative index throws ArrayIndexOutOfBoundsException.
        return tabs.length > index ? tabs[index] : null;
    }

    public int title() {
        return this.nameRes;
    }

    public static int size() {
      return BroadcastSection.values().length;
    }
}
