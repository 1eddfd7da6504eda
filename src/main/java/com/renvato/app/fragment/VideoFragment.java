/*
 * One pager page listing the videos of the event chosen by the "index" argument. onCreateView
 * builds the list with a header and two footers over a centered empty view. onActivityCreated
 * sorts the event's videos newest first, fills the adapter unless the event is disabled, and
 * applies any scroll request recorded earlier through setShouldScrollToTop or
 * setShouldScrollToBottom. Tapping a video opens VideoActivity with the video's adapter position,
 * the event index and the event's video list.
 */
package com.renvato.app.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.api.model.Video;
import com.renvato.app.activity.VideoActivity;
import com.renvato.app.adapter.VideoAdapter;
import com.renvato.app.fragment.base.BaseFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Util;
import com.renvato.app.widget.ListViewViewPager;
import com.renvato.app.widget.RedbullListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VideoFragment extends BaseFragment implements ListViewViewPager.ListViewProvider,
		VideoAdapter.OnVideoClickListener {

	private VideoAdapter mAdapter;

	private Event mEvent;

	private View mEmptyView;

	private RedbullListView mListView;

	private boolean mShouldScrollToBottom = false;

	private boolean mShouldScrollToTop = false;

	private View mListHeader;

	/**
	 * The index is kept in the arguments so it is still there when the fragment is recreated;
	 * readers fall back to 0.
	 */
	public static VideoFragment newInstance(int index) {
		VideoFragment frag = new VideoFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup root = new FrameLayout(getActivity());

		mListView = (RedbullListView) inflater.inflate(R.layout.pageitem_listfragment, root, false);

		Resources res = getResources();
		// Top padding equals the title bar height, so the first row starts below the title bar.
		mListView.setPadding(res.getDimensionPixelSize(R.dimen.pager_metro_page_padding),
				res.getDimensionPixelSize(R.dimen.titlebar_height),
				res.getDimensionPixelSize(R.dimen.pager_metro_page_padding), 0);

		mListHeader = inflater.inflate(R.layout.list_header_video, null);

		mListView.addHeaderView(mListHeader, null, false);
		mListView.addFooterView(inflater.inflate(R.layout.list_footer_videos, null), null, false);
		mListView.addFooterView(inflater.inflate(R.layout.list_footer_arrow, null), null, false);

		mListView.setClickable(true);
		mListView.setDrawSelectorOnTop(false);

		mEmptyView = inflater.inflate(R.layout.list_item_video_empty, root, false);

		mEvent = Manager.getEventsManager().getEventByIndex(getArguments().getInt("index", 0));

		// A disabled event shows the TBA text; the cast requires the empty layout's root to be a
		// TextView.
		if (mEvent != null && mEvent.isDisabled()) {
			((TextView) mEmptyView).setText(R.string.tba);
		}

		root.addView(mEmptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return root;
	}

	public void update() {
		mAdapter.notifyDataSetChanged();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get the event
		int eventIndex = getArguments().getInt("index", 0);
		// Null when the index has no event; the page then shows only the empty view.
		Event event = Manager.getEventsManager().getEventByIndex(eventIndex);

		mAdapter = new VideoAdapter(getActivity(), eventIndex);

		// The empty view shows when there is no event, no videos or the event is disabled.
		mEmptyView.setVisibility(event != null && !event.getVideos().isEmpty() && !event.isDisabled() ? View.GONE
				: View.VISIBLE);

		// newest first, videos without a publish date last
		if (event != null) {
			// Sorts the event's list in place, descending by publish date, with undated videos
			// after dated ones, e.g. [undated, older, newer] becomes [newer, older, undated].
			Collections.sort(event.getVideos(), new Comparator<Video>() {

				@Override
				public int compare(Video lhs, Video rhs) {
					final int result;
					if (lhs.getPublished() == null) {
						result = rhs.getPublished() == null ? 0 : 1;
					} else if (rhs.getPublished() == null) {
						result = -1;
					} else {
						result = rhs.getPublished().compareTo(lhs.getPublished());
					}
					return result;
				}
			});
		}

		// A disabled event adds no videos, matching the empty view shown for it above.
		if (event != null && !event.isDisabled()) {
			mAdapter.addAll(event.getVideos());
		}

		mAdapter.setOnVideoClickListener(this);

		mListView.setAdapter(mAdapter);

		// Scroll requests made before the list existed are applied once here and then cleared.
		if (mShouldScrollToBottom) {
			mShouldScrollToBottom = false;
			Util.scrollListView(mListView, false);
		}
		if (mShouldScrollToTop) {
			mShouldScrollToTop = false;
			Util.scrollListView(mListView, true);
		}
	}

	@Override
	public ListView getListView() {
		return mListView;
	}

	public void setArrowRotation(int rotation) {
		mListView.setArrowRotation(rotation);
	}

	public void setArrowEnabled(boolean enabled) {
		mListView.setArrowEnabled(enabled);
	}

	/**
	 * Only records the request; each setter clears the opposite flag, so at most one scroll runs.
	 */
	public void setShouldScrollToBottom(boolean should) {
		mShouldScrollToTop = false;
		mShouldScrollToBottom = should;
	}

	public void setShouldScrollToTop(boolean should) {
		mShouldScrollToBottom = false;
		mShouldScrollToTop = should;
	}

	@Override
	public void onVideoClick(View view) {
		int position = mListView.getPositionForView(view);
		Video video = (Video) mListView.getItemAtPosition(position);

		Intent i = new Intent(getActivity(), VideoActivity.class);
		// The adapter was filled from the same sorted list, so its position matches the video's
		// index in video_list.
		i.putExtra("video_id", mAdapter.getPosition(video));
		i.putExtra("index", getArguments().getInt("index", 0));
		i.putParcelableArrayListExtra("video_list", (ArrayList<Video>) mEvent
				.getVideos());
		startActivity(i);
	}
}
