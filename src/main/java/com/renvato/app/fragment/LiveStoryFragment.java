package com.renvato.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.RedBullApi;
import com.renvato.api.model.Event;
import com.renvato.api.model.LiveStory;
import com.renvato.api.model.Story;
import com.renvato.api.response.LiveStoriesResponse;
import com.renvato.app.activity.VideoActivity;
import com.renvato.app.activity.WebActivity;
import com.renvato.app.activity.listener.BroadcastListener;
import com.renvato.app.adapter.LiveStoryAdapter;
import com.renvato.app.constants.BroadcastSection;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.base.BroadcastSectionFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.widget.RedbullListView;
import com.renvato.app.widget.drawable.LiveIndicatorDrawable;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;

/**
 * Shows an event's live stories in a list and, while resumed, polls for newer ones every
 * UPDATE_INTERVAL_MILLIS. The system recreates fragments through the empty constructor, which is
 * why ValidFragment is suppressed for the two-argument one.
 */
@SuppressLint("ValidFragment")
public class LiveStoryFragment extends BroadcastSectionFragment implements LiveStoryAdapter.OnLiveStoryClickListener {

    private static final String TAG = LiveStoryFragment.class.getSimpleName();

    /**
     * 1000 * 15 = 15000 ms, the delay between two polls scheduled by mUpdateLiveStoryRunnable.
     */
    private static final int UPDATE_INTERVAL_MILLIS = 1000 * 15;

    /** Required empty constructor **/
    public LiveStoryFragment() { super(); }

    /**
     * Contructs a new LiveStoryFragment.
     * 
     * @param section the section belonging to this fragment.
     * @param event the event containing the live stories to be displayed.
     */
    @SuppressLint("ValidFragment")
    public LiveStoryFragment(BroadcastSection section, Event event) {
        super(section, event);
    }

    /** UI references*/
    private RedbullListView mListView;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Root container that stacks the empty view and the list; the child added last draws on
        // top.
        FrameLayout view = new FrameLayout(getActivity());

        mListView  = (RedbullListView) inflater.inflate(R.layout.fragment_list, container, false);

        // Inflated without a parent, so the XML root's layout params are dropped; the params are
        // set when it is added to the root below.
        mEmptyView = inflater.inflate(R.layout.list_item_livestory_empty, null);
        mEmptyView.setId(R.id.empty_view);

        View listHeader = inflater.inflate(R.layout.list_header_livestory, null);
        Resources res = getResources();

        /* Setup the live story title ... */
        TextView tv = (TextView)listHeader.findViewById(R.id.txt_story_header);

        /* The drawable used in the live story title */
        LiveIndicatorDrawable drawable = new LiveIndicatorDrawable(
                                                        2200,
                                                        Color.WHITE,
                                                        res.getDimension(R.dimen.live_story_indicator_stroke),
                                                        res.getDimension(R.dimen.live_story_indicator_size));

        // setCompoundDrawables uses the drawable's current bounds, not its intrinsic size, so the
        // drawable must have bounds before it is drawn.
        tv.setCompoundDrawables(drawable, null, null, null);

        View listFooter = inflater.inflate(R.layout.list_footer_livestory, null);

        // Headers and footers are added before setAdapter; older ListView versions reject
        // addHeaderView after an adapter is set. The header takes list position 0.
        mListView.addHeaderView(listHeader, null, false);

        /* Adds the footer to the list. */
        mListView.addFooterView(listFooter, null, false);

        mListView.setClickable(true);
        mListView.setDrawSelectorOnTop(false);
        mListView.setArrowEnabled(false);

        /* Sets the adapter for the list. */
        mListView.setAdapter(mAdapter);

        /* Removes the default divider */
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        /* Add both list and empty view to main layout */
        view.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added after the empty view, so the full-size list draws over it.
        view.addView(mListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops polling while paused; the runnable would otherwise keep rescheduling itself in the
        // background.
        if(mAdapter != null) {
            mAdapter.pause();

            /* Removes all callbacks */
            mHandler.removeCallbacks(mUpdateLiveStoryRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing before posting keeps at most one polling chain queued; two chains would each
        // poll every 15 seconds.
        if(mAdapter != null) {
            mAdapter.resume();

            /* Convenience in case we resume while we are updating stories */
            mHandler.removeCallbacks(mUpdateLiveStoryRunnable);

            /* Fetching immediately */
            mHandler.post(mUpdateLiveStoryRunnable);
        }
    }

    /** The activity which gets notified about broadcast events*/
    private BroadcastListener mListener;

    /** The adapter used to display all the livestories. */
    private LiveStoryAdapter mAdapter;

    /**
     * Requires the host activity to implement BroadcastListener and getEvent() to be non-null,
     * since the adapter is filled from the event here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* Ensures the activity implements BroadcastListener */
        if(!(activity instanceof BroadcastListener)) {
            // Fails at attach time rather than on the first broadcast callback.
            throw new RuntimeException(activity + " needs to implement the BroadcastListener interface");
        }

        /* Gets the listener */
        mListener = (BroadcastListener)activity;

        Event event = getEvent();

        /* Creates a new instance of a LiveStoryAdapter. */
        mAdapter = new LiveStoryAdapter(activity, Manager.getActionManager().getCurrentIndex());

        /* Adds the live stories to the adapter */
        mAdapter.putStories(event.getLiveStories());

        /* Tells the adapter whom to inform when a live story is clicked. */
        mAdapter.setOnStoryClickListener(this);

        /* Sets the live state of the event. */
        mAdapter.setIsLive(event.isLive());

        /* Sets the delegate which determines the time */
        mAdapter.setTimeProvider(mListener.getTimeProvider());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** The handler used to periodically update the stories. */
    private Handler mHandler = new Handler();

    /**
     * A runnable responsible for updating the livestories.
     * 
     * This runnable schedules itself to run again in 15 seconds.
     */
    private Runnable mUpdateLiveStoryRunnable = new Runnable() {
        @Override
        public void run() {

            // Once the fragment is detached the runnable neither updates nor reschedules, so the
            // chain ends by itself.
            if(getActivity() != null) {
                update();
    
                /* Reschedules itself */
                mHandler.postDelayed(mUpdateLiveStoryRunnable, UPDATE_INTERVAL_MILLIS);
            }
        }
    };

    /** The listener which gets response when fetching livestories */
    private ResponseListener<LiveStoriesResponse> mLiveStoriesResponse = new ResponseListener<LiveStoriesResponse>() {
        @Override
        public void onResponse(LiveStoriesResponse response, Request<? extends LiveStoriesResponse> request) {
            // Adds the fetched stories to those already in the adapter.
            mAdapter.putStories(response);
        }

        // Failures are ignored; the next scheduled poll asks again from the same latest id.
        @Override
        public void onError(Throwable e, Request<? extends LiveStoriesResponse> request) {
        }
    };

    /**
     * Fetches live stories newer than the latest one in the adapter.
     */
    public void update() {
        if(getActivity() != null) {
            // Passes the adapter's latest id so each poll only asks for stories after it.
            RedBullApi.Event.liveStories(getEvent().getEventId(), mAdapter.getLatestId(), mLiveStoriesResponse);
        }
    }

    /**
     * Opens the video of the given story.
     */
    @Override
    public void onVideoClick(Story story) {
        startActivity(new Intent(getActivity(), VideoActivity.class).putExtra("video", story.getVideo()));
    }

    @Override
    public void onPlaybackStarted() {
        // Hides the empty view while playback runs.
        if(getActivity() != null && mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE); 
        }
    }

    @Override
    public void onPlaybackFinished() {
        if(mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /* Callbacks from the LiveStoryAdapter*/

    @Override
    public void onItemClick(View view) {

    }

    @Override
    public void onTimeClick(View view) {

        // getPositionForView counts the header row, and getItemAtPosition maps through it, so
        // position and item stay consistent.
        if(mListener != null) {
            /* Gets the position of the list item for that view */
            int position = mListView.getPositionForView(view);

            /* Converts the position to an item */
            LiveStory story = (LiveStory)mListView.getItemAtPosition(position);

            // Example: a timestamp of 60000 seeks to 60500.
            mListener.onPlaybackTimeSelected(story.getVideoPositionTimestamp() + 500); // Seek half a second after 

            /* Logs an event to Flurry. */
            FlurryHelper.logEvent("Did click time seeker", new String[]{"Event", getEvent().getTitle(), "Type", "Live Story"});
        }
    }

    @Override
    public void onReadMoreClick(Story story) {
        Event event = getEvent();
        
        // overscroll is 1 / (Section.size() - 2); with 5 sections it is 1/3 ≈ 0.333. With fewer
        // than 2 sections the value is negative and clamped to 0.
        startActivity(
                new Intent(getActivity(), WebActivity.class)
                        .putExtra("overscroll", Math.max(0, 1 / (float)(Section.size() - 2)))
                        .putExtra("extra_url", story.getExternalLink())
                        .putExtra("index", Manager.getEventsManager().getIndexOfEvent(event))
                    );

        FlurryHelper.logEvent("Did click read more in live story", new String[]{"Event", event.getTitle()});
    }
}
