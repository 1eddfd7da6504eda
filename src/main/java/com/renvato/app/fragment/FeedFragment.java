/*
 * A list of stories for one event, located by the index in its arguments. onCreateView stacks a
 * centred empty-message view under a padded ListView with a header and two footers.
 * onActivityCreated sorts the event's stories newest first, gives them to a FeedAdapter and
 * applies any pending scroll. The parent pager can ask for a scroll to the top or bottom before
 * the view exists, and that request is applied once when the list gets its adapter. A video click
 * starts VideoActivity, and a read-more click starts WebActivity and logs the click.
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
import com.renvato.api.model.Story;
import com.renvato.app.activity.VideoActivity;
import com.renvato.app.activity.WebActivity;
import com.renvato.app.adapter.FeedAdapter;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.base.BaseFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.Util;
import com.renvato.app.widget.ListViewViewPager;
import com.renvato.app.widget.RedbullListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the story feed of a single event
 */
public class FeedFragment extends BaseFragment implements ListViewViewPager.ListViewProvider, FeedAdapter.OnStoryClickListener {

	private static final String TAG = FeedFragment.class.getSimpleName();

	/**
	 * These are pending one-shot scroll requests: the setters keep at most one of them true, and
	 * onActivityCreated clears whichever it applies.
	 */
	private boolean mShouldScrollToBottom = false;
	private boolean mShouldScrollToTop = false;

	private FeedAdapter mAdapter;

	private RedbullListView mListView;
	private View mEmptyView;
	private View mListHeader;

	/**
	 * @param index
	 * @return new instance with eventindex
	 */
	public static FeedFragment newInstance(final int index) {
		final FeedFragment frag = new FeedFragment();
		final Bundle args = new Bundle();
		args.putInt("index", index);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The FrameLayout draws later children on top, so the list added after the empty view
		// covers it. The empty view is centred.
		final ViewGroup view = new FrameLayout(getActivity());

		mListView = (RedbullListView) inflater.inflate(R.layout.pageitem_listfragment, container, false);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		Resources res = getResources();
		// The top padding equals the title bar height so that the first item is not hidden under
		// the title bar. The bottom padding is 0.
		mListView.setPadding(res.getDimensionPixelSize(R.dimen.pager_metro_page_padding), res.getDimensionPixelSize(R.dimen.titlebar_height),
				res.getDimensionPixelSize(R.dimen.pager_metro_page_padding), 0);

		mListHeader = inflater.inflate(R.layout.list_header_story, null);
		// Header and footers are added with isSelectable false, so they are not clickable items.
		// They are added here, before setAdapter in onActivityCreated, as older ListView versions
		// require.
		mListView.addHeaderView(mListHeader, null, false);
		mListView.addFooterView(inflater.inflate(R.layout.list_footer_story, null), null, false);
		mListView.addFooterView(inflater.inflate(R.layout.list_footer_arrow, null), null, false);
		mListView.setClickable(true);
		mListView.setDrawSelectorOnTop(false);

		mEmptyView = inflater.inflate(R.layout.list_item_story_empty, view, false);

		// The event may be null. A disabled event replaces the default empty text with the "to be
		// announced" string.
		Event e = Manager.getEventsManager().getEventByIndex(getArguments().getInt("index", 0));

		if (e != null && e.isDisabled()) {
			((TextView) mEmptyView).setText(R.string.tba);
		}

		view.addView(mEmptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		view.addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return view;
	}

	/**
	 * sorts the stories newest first, sets the adapter, the story click
	 * listener, the stories and the empty view
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		int index = getArguments().getInt("index", 0);
		final Event event = Manager.getEventsManager().getEventByIndex(index);

		mAdapter = new FeedAdapter(getActivity(), index);

		if (event != null) {
			// Stories with a null creation date sort last, and dated ones are newest first. For
			// example, stories dated the 1st, the 3rd and null end up ordered 3rd, 1st, null:
			// compare(null, x) returns 1, compare(x, null) returns -1, and second.compareTo(first)
			// reverses the natural order.
			Collections.sort(event.getStories(), new Comparator<Story>() {
				@Override
				public int compare(Story first, Story second) {
					return first.getCreatedAt() == null ? (second.getCreatedAt() == null ? 0 : 1) : second.getCreatedAt() == null ? -1 : second.getCreatedAt().compareTo(first.getCreatedAt());
				}
			});
		}

		// A missing or disabled event passes null, which hides its stories and shows the empty
		// view.
		setItems(event == null || event.isDisabled() ? null : event.getStories());
		// The click listener is set before the adapter is attached to the list.
		mAdapter.setOnStoryClickListener(this);
		mListView.setAdapter(mAdapter);

		// The pending scroll runs only after setAdapter, when the list has rows, and its flag is
		// reset so it happens once.
		if (mShouldScrollToBottom) {
			mShouldScrollToBottom = false;
			Util.scrollListView(mListView, false);
		}
		if (mShouldScrollToTop) {
			mShouldScrollToTop = false;
			Util.scrollListView(mListView, true);
		}
	}

	/**
	 * adds the story list to the adapter and sets the visibility empty view ->
	 * if story list is empty or null if not -> shadows end of list -> list
	 * shadows
	 */
	private void setItems(List<Story> stories) {
		// Null and empty lists are treated the same: the empty view is shown and both shadows are
		// hidden. The shadow views are found inside the list's header and footer views added in
		// onCreateView.
		mEmptyView.setVisibility(stories == null || stories.isEmpty() ? View.VISIBLE : View.GONE);
		mListView.findViewById(R.id.shadow_top).setVisibility(stories == null || stories.isEmpty() ? View.GONE : View.VISIBLE);
		mListView.findViewById(R.id.shadow_bottom).setVisibility(stories == null || stories.isEmpty() ? View.GONE : View.VISIBLE);

		if (stories != null) {
			mAdapter.addAll(stories);
		}
	}

	/**
	 * This relies on onActivityCreated having created mAdapter, and it only redraws the existing
	 * rows.
	 */
	public void update() {
		mAdapter.notifyDataSetChanged();
	}

	// return the list view instance
	@Override
	public ListView getListView() {
		return mListView;
	}

	// set the arrow rotation
	public void setArrowRotation(int rotation) {
		mListView.setArrowRotation(rotation);
	}

	// set whether the arrow should accept taps
	public void setArrowEnabled(boolean arrowEnabled) {
		mListView.setArrowEnabled(arrowEnabled);
	}

	/**
	 * Setting one direction clears the other, so the last setter called wins.
	 */
	public void setShouldScrollToBottom(boolean shouldScrollToBottom) {
		mShouldScrollToTop = false;
		mShouldScrollToBottom = shouldScrollToBottom;
	}

	public void setShouldScrollToTop(boolean shouldScrollToTop) {
		mShouldScrollToBottom = false;
		mShouldScrollToTop = shouldScrollToTop;
	}

	@Override
	public void onVideoClick(Story story) {
		startActivity(new Intent(getActivity(), VideoActivity.class).putExtra("video", story.getVideo()));
	}

	@Override
	public void onReadMoreClick(Story story) {
		// The overscroll extra is max(0, 1/(sections - 2)), with 1f forcing float division. With 5
		// sections it is 1/3, and with 1 section 1/(-1) = -1 is clamped to 0.
		startActivity(new Intent(getActivity(), WebActivity.class).putExtra("overscroll", Math.max(0, 1f / (Section.size() - 2)))
				.putExtra("extra_url", story.getExternalLink()).putExtra("index", getArguments().getInt("index", 0)));

		// getInt without a default returns 0 for a missing key, which matches the other reads.
		Event event = Manager.getEventsManager().getEventByIndex(getArguments().getInt("index"));
		if (event != null) {
			FlurryHelper.logEvent("Did click read more in story", new String[] { "Event", event.getTitle() });
		}
	}

	/**
	 * Item clicks do nothing here, and only video and read-more clicks act.
	 */
	@Override
	public void onItemClick(View item) {
	}

}
