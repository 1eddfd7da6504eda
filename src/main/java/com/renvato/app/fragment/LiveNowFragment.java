package com.renvato.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.api.response.EventResponse;
import com.renvato.app.fragment.base.BaseEventLogicFragment;
import com.renvato.app.logic.Callback;
import com.renvato.app.logic.EventsManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.ServerClock;

import java.util.List;
import java.util.concurrent.Future;

import se.evrato.util.LogUtil;

public class LiveNowFragment extends BaseEventLogicFragment implements View.OnClickListener, EventsManager.EventListener {

	private static final String TAG = LiveNowFragment.class.getSimpleName();
	/**
	 * Delay of 10 s between webcast polls after a non-ok or failed response.
	 */
	private static final int WEBCAST_UPDATE_DELAY = 10 * 1000;

	private View mRoot;
	private Event mLiveEvent;
	private Future<?> mActiveRequest;

	/**
	 * This Runnable will update the UI, to show/hide the live event bar Will
	 * also set up another update when the current active event ends
	 */
	private Runnable mUpdateUIRunnable = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	/**
	 * This runnable will re-trigger the webcast update, until it is live
	 */
	private Runnable mUpdateWebcastRunnable = new Runnable() {
		@Override
		public void run() {
			// keep asking for the webcast with specific interval until live
			// shouldn't keep asking if not on screen
			mActiveRequest = Manager.getEventsManager().updateWebcast(mWebcastCallback);
		};
	};

	/**
	 * An ok response stops polling and refreshes the banner. Otherwise a retry is posted, but only
	 * while the fragment is attached to an activity.
	 */
	private Callback<EventResponse> mWebcastCallback = new Callback<EventResponse>() {

		@Override
		public void onSuccess(EventResponse response) {
			if (response.isOk()) {
				// if webcast update is successful with special code, update ui
				// to show web-cast; the pending update goes, as update() posts its own
				mHandler.removeCallbacks(mUpdateUIRunnable);
				update();
			} else {
				// if webcast update is not ok, reset the webcast update timer
				if (getActivity() != null)
					mHandler.postDelayed(mUpdateWebcastRunnable, WEBCAST_UPDATE_DELAY);
			}
		}

		@Override
		public void onError(Throwable cause) {
			// if webcast update fails, reset the webcast update timer
			if (getActivity() != null)
				mHandler.postDelayed(mUpdateWebcastRunnable, WEBCAST_UPDATE_DELAY);
		}

	};

	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// save intern state
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Manager.getEventsManager().addUserEventListener(this);
		// Pending runs are cleared before both are run right away, so resuming never leaves
		// duplicate timers queued.
		mHandler.removeCallbacks(mUpdateUIRunnable);
		mHandler.removeCallbacks(mUpdateWebcastRunnable);
		mUpdateUIRunnable.run();
		mUpdateWebcastRunnable.run();
	}

	@Override
	public void onPause() {
		super.onPause();
		Manager.getEventsManager().removeUserEventListener(this);
		// stops all async tasks for ui and webcast update
		mHandler.removeCallbacks(mUpdateUIRunnable);
		mHandler.removeCallbacks(mUpdateWebcastRunnable);

		// Cancels a webcast request that is still running when the screen goes away.
		if (mActiveRequest != null && !mActiveRequest.isDone()) {
			mActiveRequest.cancel(true);
		}
	}

	// set containerview
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_live_now, container, false);
		view.setOnClickListener(this);
		mRoot = view;
		return view;
	}

	// when live event -> set event title and show container view
	// after update is live minus current date -> also set end time
	private void setEventLive(Event liveEvent) {
		((TextView) mRoot.findViewById(R.id.txt_live_now)).setText(liveEvent.getTitle());
		mRoot.setVisibility(View.VISIBLE);
		mLiveEvent = liveEvent;
		// The delay runs until the live end plus 1 s, so the refresh comes after the event has
		// ended. For example, an end time 60 000 ms from now gives 61 s. An end time already past
		// gives a negative delay, so the Handler runs the update as soon as it can.
		LogUtil.d(TAG, "Posting for update in " + (liveEvent.getLiveEndDate().getTime() + 1000 - ServerClock.currentTimeMillis()) / 1000 + " sec to end event "
				+ liveEvent.getTitle());
		mHandler.postDelayed(mUpdateUIRunnable, liveEvent.getLiveEndDate().getTime() + 1000 - ServerClock.currentTimeMillis());
	}

	// finds the next event to go live which isn't a webcast
	// if webcast is closer, we prefere the webcast
	// if now event or webcast is live, check the next time to update ui and
	// show message/hide
	private void setNoEventLive() {
		// hide banner, then check the next time we need to do the ui post
		mRoot.setVisibility(View.GONE);
		List<Event> allEvents = Manager.getEventsManager().getEvents();

		long now = ServerClock.currentTimeMillis();
		// Only events whose live date is strictly in the future count. If none does, closest stays
		// null and no update is posted.
		long min = Long.MAX_VALUE;
		Event closest = null;
		for (Event e : allEvents) {
			long diff = e.getLiveDate().getTime() - now;
			if (diff > 0 && diff < min) {
				min = diff;
				closest = e;
			}
		}

		Event futureWebcast = Manager.getEventsManager().getWebcast();
		// The webcast replaces the closest event only when it is strictly sooner. A missing
		// webcast yields Long.MAX_VALUE, which never wins.
		long diff = futureWebcast != null ? futureWebcast.getLiveDate().getTime() - now : Long.MAX_VALUE;
		if (diff > 0 && diff < min) {
			min = diff;
			closest = futureWebcast;
		}

		if (closest != null) {
			LogUtil.d(TAG, "Posting for update in " + min / 1000 + " sec from " + closest.getTitle());
			// One extra second makes the update run after the live time has been reached.
			mHandler.postDelayed(mUpdateUIRunnable, min + 1000);
		}
	}

	// when webcast live and no live event -> web-cast banner
	private void update() {
		EventsManager eventsManager = Manager.getEventsManager();

		// A live event takes priority over a live webcast.
		Event live = eventsManager.getLiveEvent(0);
		Event webcast = eventsManager.getWebcast();

		if (live != null) {
			setEventLive(live);
		} else if (webcast != null && webcast.isLive()) {
			setEventLive(webcast);
		} else {
			setNoEventLive();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mRoot && mLiveEvent != null) {
			openEvent(mLiveEvent);

		}
		FlurryHelper.logEvent(Manager.getEventsManager().isWebcast(mLiveEvent) ? "Did click webcast banner" : "Did click live now banner",
				new String[] { "Event", mLiveEvent.getTitle() });
	}

	/**
	 * The posted update is dropped because update() schedules a new one from the fresh data.
	 */
	@Override
	public void onEventsUpdated() {
		// stop any posted updates
		mHandler.removeCallbacks(mUpdateUIRunnable);
		// update immediately and check any future updates.
		update();
	}

}
