/*
 * One page of the vertical event pager: it shows its position number and opens the event at that
 * position when the page is clicked. The position lives in the arguments bundle written by
 * newInstance and is read again in onCreateView and onClick, so it comes back when the framework
 * recreates the fragment. Clicks are logged to analytics except when the event is before DVB or
 * between DVB and VOD.
 */
package com.renvato.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.app.fragment.base.BaseEventLogicFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.FlurryHelper;

/**
 * ViewPager fragment for Events. Displays the Event ViewPager Fragment
 */
public class EventFragment extends BaseEventLogicFragment implements View.OnClickListener {

	private static final String TAG = EventFragment.class.getSimpleName();

	/**
	 * @param index
	 *            for the specific page
	 * @return new Instance of the fragment
	 */
	public static Fragment newInstance(final int index) {
		final EventFragment frag = new EventFragment();
		final Bundle args = new Bundle();
		// The "index" key must match the reads in onCreateView and onClick, which fall back to 0
		// when it is missing.
		args.putInt("index", index);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int index = getArguments().getInt("index", 0);
		View v = inflater.inflate(R.layout.pageitem_event, container, false);
		final TextView indexView = (TextView) v.findViewById(R.id.txt_index);
		// Appending "" turns the int into text, because setText(int) would treat the number as a
		// string resource id.
		indexView.setText(index + "");
		indexView.setOnClickListener(this);
		// The number and the whole page both send their clicks to onClick.
		v.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// send "openEvent" event based on click
	@Override
	public void onClick(View v) {
		int index = getArguments().getInt("index", 0);
		// The event is looked up when the click happens, so it reflects what the events manager
		// holds at that moment.
		Event event = Manager.getEventsManager().getEventByIndex(index);
		openEvent(event);

		//send event to flurry
		if (event.getState() != Event.State.BEFORE_DVB && event.getState() != Event.State.BETWEEN_DVB_AND_VOD) {
			FlurryHelper.logEvent("Did click event card", new String[] { "Event", event.getTitle() });
		}
	}
}
