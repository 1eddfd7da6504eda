/*
 * Shows an event's comments in a list under a header and a hidden add-comment row, and polls for
 * newer comments every seven seconds while the fragment is resumed. onAttach builds the adapter
 * from the event's posts and the activity's time provider and fires a first fetch; onResume starts
 * the polling runnable and onPause stops it. update() drops the pending poll and starts a comments
 * request only when none is still running, passing the adapter's latest id, and each response goes
 * to the adapter's putPosts. Tapping a comment's time seeks playback, and the add-comment row
 * pauses playback and locks orientation while the comment dialog is open, which onDismiss undoes.
 */
package com.renvato.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvato.R;
import com.renvato.api.RedBullApi;
import com.renvato.api.model.Comment;
import com.renvato.api.model.Event;
import com.renvato.api.response.CommentsResponse;
import com.renvato.app.activity.listener.BroadcastListener;
import com.renvato.app.adapter.SocialAdapter;
import com.renvato.app.constants.BroadcastSection;
import com.renvato.app.dialog.SocialCommentDialog;
import com.renvato.app.fragment.base.BroadcastSectionFragment;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.widget.RedbullListView;

import java.util.concurrent.Future;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;

public class SocialFragment extends BroadcastSectionFragment implements SocialAdapter.OnSocialEventListener,
		View.OnClickListener, SocialCommentDialog.SocialDialogListener {

	/**
	 * Delay in milliseconds between the end of one poll and the next run of mUpdateSocialRunnable.
	 */
	private final static int UPDATE_INTERVAL_MILLIS = 7000;

	private SocialAdapter mAdapter;

	private BroadcastListener mListener;

	private View mCommentView;

	private View mEmptyView;

	private RedbullListView mListView;

	private Handler mHandler = new Handler();

	/**
	 * Self-rescheduling poll that stops once the fragment has no activity, or when onPause or
	 * update() remove it from the handler.
	 */
	private Runnable mUpdateSocialRunnable = new Runnable() {

		@Override
		public void run() {
			if (getActivity() != null) {
				update();
				// update() has just removed any pending copy of this runnable, so re-posting here
				// leaves exactly one poll queued.
				mHandler.postDelayed(mUpdateSocialRunnable, UPDATE_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * Request in flight, or null before the first fetch; update() checks it so polls never
	 * overlap.
	 */
	private Future<?> mRequest;

	private ResponseListener<CommentsResponse> mCommentsResponse = new ResponseListener<CommentsResponse>() {

		@Override
		public void onResponse(CommentsResponse response, Request<? extends CommentsResponse> request) {
			// Errors are dropped below; the next poll sends a fresh request because the failed one
			// counts as done.
			mAdapter.putPosts(response);
		}

		@Override
		public void onError(Throwable cause, Request<? extends CommentsResponse> request) {
			// errors are ignored
		}
	};

	public SocialFragment() {
		// empty constructor
	}

	public SocialFragment(BroadcastSection section, Event event) {
		super(section, event);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FrameLayout root = new FrameLayout(getActivity());

		mListView = (RedbullListView) inflater.inflate(R.layout.fragment_list, root, false);

		mEmptyView = inflater.inflate(R.layout.list_item_social_empty, root, false);
		mEmptyView.setId(R.id.empty_view);

		View head = inflater.inflate(R.layout.list_header_social, null);
		mCommentView = inflater.inflate(R.layout.list_header_social_comment, null);
		View foot = inflater.inflate(R.layout.list_footer_social, null);

		// mListener is set in onAttach, which runs before this; without a BroadcastListener host
		// the row gets no click handler.
		if (mListener != null) {
			mCommentView.findViewById(R.id.txt_add_comment).setOnClickListener(this);
		}
		// Kept hidden until onPlaybackStarted shows it.
		mCommentView.setVisibility(View.GONE);

		// On older platform versions a ListView takes headers and footers only before setAdapter,
		// so they are added first.
		mListView.addHeaderView(head, null, false);
		mListView.addHeaderView(mCommentView, null, false);
		mListView.addFooterView(foot, null, false);

		mListView.setClickable(true);
		mListView.setDrawSelectorOnTop(false);
		mListView.setArrowEnabled(false);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);

		// The empty view sits centered under the full-size list; the playback callbacks toggle it.
		root.addView(mEmptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.addView(mListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdapter != null) {
			mAdapter.pause();
			mHandler.removeCallbacks(mUpdateSocialRunnable);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list follows the time again, as onPause stopped it.
		mAdapter.resume();
		// Posted with no delay, so the first run fetches at once and then schedules the next poll
		// itself.
		mHandler.post(mUpdateSocialRunnable);
	}

	public void update() {
		mHandler.removeCallbacks(mUpdateSocialRunnable);
		if (getActivity() != null && mAdapter != null) {
			// A request that is still running is left alone, and this poll is skipped instead of
			// starting a second one.
			if (mRequest == null || mRequest.isDone()) {
				mRequest = RedBullApi.Event.comments(getEvent().getEventId(), mAdapter.getLatestId(), mCommentsResponse);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// hold a reference to our callback
		if (activity instanceof BroadcastListener) {
			mListener = (BroadcastListener) activity;
		}

		// our datamembers
		Event event = getEvent();

		// Built here rather than in onCreateView, so update() below and onCreateView's setAdapter
		// both find it.
		mAdapter = new SocialAdapter(getActivity());
		mAdapter.putPosts(event.getPosts());
		mAdapter.setOnSocialEventListener(this);
		mAdapter.setIsLive(event.isLive());
		mAdapter.setTimeProvider(mListener.getTimeProvider());

		// getActivity() is already set after super.onAttach, so this first fetch goes out.
		update();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Pauses playback and locks orientation, then opens the comment dialog with the event id and
	 * current playback time; onDismiss reverses both.
	 */
	private void login() {

		// update events
		mListener.onPlaybackPause();
		mListener.setOrientationLocked(true);

		// show dialog
		SocialCommentDialog frag = SocialCommentDialog.newInstance(getEvent().getEventId(), mListener.getTimeProvider()
				.getTime());
		frag.setOnDismissListener(this);
		showDialogFragment(frag);
	}

	@Override
	public void onItemsCountChanged(int count) {
		// don't forward
	}

	@Override
	public void onPlaybackStarted() {
		if (getActivity() != null) {
			mCommentView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPlaybackFinished() {
		if (getActivity() != null) {
			mCommentView.setVisibility(View.GONE);
			// After playback the empty view appears only when the adapter holds no posts.
			mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onTimeClick(View v) {
		if (mListener != null) {
			// Maps the tapped time view to its row; the list position counts the two headers and
			// getItemAtPosition resolves it to the Comment.
			int position = mListView.getPositionForView(v);
			Comment social = (Comment) mListView.getItemAtPosition(position);
			// Seeks 500 ms past the comment, e.g. a comment at 60000 ms seeks to 60500 ms, and the
			// adapter gets the same position.
			mListener.onPlaybackTimeSelected(social.getTimestamp() + 500L);
			mAdapter.setPosition(social.getTimestamp() + 500L);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// Scrolls to the top after 150 ms; smoothScrollToPosition exists only from API 8,
				// hence both version checks.
				mListView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							mListView.smoothScrollToPosition(0);
						}
					}
				}, 150);
			}
			FlurryHelper.logEvent("Did click time seeker",
					new String[] { "Event", getEvent().getTitle(), "Type", "Social" });
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_add_comment:
			login();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mListener.onPlaybackResume();
		mListener.setOrientationLocked(false);
	}

	@Override
	public void onCommentPosted(Comment comment) {
		// Shows the user's own comment at once and keeps the list sorted, then fetches anything
		// newer through the polling runnable, as update() alone would cancel the next poll.
		mAdapter.putPost(comment, true);
		mAdapter.sort();
		mHandler.post(mUpdateSocialRunnable);
	}
}
