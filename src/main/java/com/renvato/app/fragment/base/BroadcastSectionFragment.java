/*
 * Base for broadcast-screen pages that keeps its section ordinal and event in the fragment
 * arguments, with empty playback hooks for subclasses.
 */
package com.renvato.app.fragment.base;

import android.os.Bundle;

import com.renvato.api.model.Event;
import com.renvato.app.constants.BroadcastSection;

public abstract class BroadcastSectionFragment extends BaseFragment {

    private BroadcastSection mSection;

    public BroadcastSectionFragment(BroadcastSection section, Event event) {
        mSection = section;
        Bundle bundle = new Bundle();
        bundle.putInt("section", section.ordinal());
        bundle.putParcelable("event", event);
        setArguments(bundle);
    }

    public Event getEvent(){
        // Read from the arguments rather than a field, so the event comes back after the fragment
        // is recreated.
        return getArguments().getParcelable("event");
    }

    public BroadcastSectionFragment() {
    }

    /**
     * Default no-ops; subclasses override only the ones they need.
     */
    public void onPlaybackStarted(){};
    public void onPlaybackFinished(){};

}
