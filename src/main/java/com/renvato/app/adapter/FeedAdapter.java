package com.renvato.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Story;
import com.renvato.app.constants.Section;
import com.renvato.app.util.Util;
import com.renvato.app.util.Version;

import se.evrato.adapter.SupportArrayAdapter;
import se.evrato.util.NewImageLoader;

/**
 * Binds story rows: sponsor label, title, the image or video preview, and the text with its read
 * more link in a part that expands and collapses. Clicks go to the listener set by
 * setOnStoryClickListener.
 */
public class FeedAdapter extends SupportArrayAdapter<Story> {

	public static interface OnStoryClickListener {
		void onVideoClick(Story story);

		void onReadMoreClick(Story story);

		void onItemClick(View view);
	}

	/**
	 * Kept in the row's tag and in the tags of its clickable text views.
	 */
	protected static class Holder {
		Story story;
		TextView sponsorLabel;
		TextView title;
		ImageView preview;
		View playIcon;
		View expandableView;
		TextView text;
		View readMore;
		View btnExpand;
		View btnCollapse;
		TextView playbackTime;
	}

	private LayoutInflater mInflater;
	private NewImageLoader.Loader mLoader;
	private OnStoryClickListener mOnStoryClickListener;
	/**
	 * Ids of the expanded stories, so a recycled row shows each story as it was left.
	 */
	private SparseBooleanArray mExpanded = new SparseBooleanArray();
	/**
	 * The event index, checked with Version.isValidPosition against the FEED section. If that
	 * check fails, rows show no image.
	 */
	private int mIndex;

	public FeedAdapter(Context context, int index) {
		super(context, 0);
		mInflater = LayoutInflater.from(context);
		mLoader = new NewImageLoader.Loader().cache().persist();
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setOnStoryClickListener(OnStoryClickListener l) {
		mOnStoryClickListener = l;
	}

	/**
	 * Called when a story row is expanded.
	 */
	public void onExpand() {
	}

	/**
	 * Makes a new row.
	 */
	public View getView() {
		return mInflater.inflate(R.layout.list_item_story, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View view = convertView;

		if (view == null) {
			view = getView();
			Util.fixLayoutDirection(view);

			holder = new Holder();
			holder.sponsorLabel = (TextView) view.findViewById(R.id.txt_sponsor_label);
			holder.title = (TextView) view.findViewById(R.id.txt_story_title);
			holder.preview = (ImageView) view.findViewById(R.id.img_video_preview_large);
			holder.playIcon = view.findViewById(R.id.img_video_play_icon);
			holder.expandableView = view.findViewById(R.id.expandable_view);
			holder.text = (TextView) view.findViewById(R.id.txt_story_text);
			holder.readMore = view.findViewById(R.id.txt_read_more);
			holder.btnExpand = view.findViewById(R.id.btn_expand);
			holder.btnCollapse = view.findViewById(R.id.btn_collapse);
			holder.playbackTime = (TextView) view.findViewById(R.id.txt_playback_time);

			view.setTag(holder);
			holder.readMore.setTag(holder);
			holder.btnExpand.setTag(holder);
			holder.btnCollapse.setTag(holder);

			view.setOnClickListener(mOnClickListener);
			// The image loader keeps the url in the preview's tag, so the preview's listener holds
			// the holder itself.
			final Holder rowHolder = holder;
			holder.preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnStoryClickListener != null && rowHolder.story.getType() == Story.Type.TEXT_VIDEO) {
						mOnStoryClickListener.onVideoClick(rowHolder.story);
					}
				}
			});
			holder.readMore.setOnClickListener(mOnClickListener);
			holder.btnExpand.setOnClickListener(mOnClickListener);
			holder.btnCollapse.setOnClickListener(mOnClickListener);
		} else {
			holder = (Holder) view.getTag();
		}

		Story story = getItem(position);
		holder.story = story;

		holder.sponsorLabel.setVisibility(story.isSponsored() ? View.VISIBLE : View.GONE);
		holder.title.setText(story.getTitle());
		holder.text.setText(story.getDescription());
		holder.readMore.setVisibility(story.hasExternalLink() ? View.VISIBLE : View.GONE);

		// Clears the bitmap left from a recycled row, so it isn't shown while the new one loads.
		holder.preview.setImageBitmap(null);
		String url = null;
		switch (story.getType()) {
		case TEXT_IMAGE:
			url = story.getImageUrl();
			break;
		case TEXT_VIDEO:
			url = story.getVideo().getThumbnail();
			break;
		default:
			break;
		}
		holder.preview.setVisibility(story.getType() == Story.Type.TEXT ? View.GONE : View.VISIBLE);
		holder.playIcon.setVisibility(story.getType() == Story.Type.TEXT_VIDEO ? View.VISIBLE : View.GONE);
		if (!TextUtils.isEmpty(url) && Version.getVersion().isValidPosition(Section.FEED.ordinal(), mIndex)) {
			mLoader.setImageViewAndUrl(holder.preview, url).load();
		}

		setExpanded(holder, mExpanded.get(story.getId()));

		return view;
	}

	/**
	 * A story with neither text nor link has nothing to expand.
	 */
	private void setExpanded(Holder holder, boolean expanded) {
		boolean expandable = !TextUtils.isEmpty(holder.story.getDescription()) || holder.story.hasExternalLink();
		holder.expandableView.setVisibility(expandable && expanded ? View.VISIBLE : View.GONE);
		holder.btnExpand.setVisibility(expandable && !expanded ? View.VISIBLE : View.GONE);
		holder.btnCollapse.setVisibility(expandable && expanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * Not the adapter itself, so a subclass's own onClick does not take these clicks over.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Holder holder = (Holder) v.getTag();
			switch (v.getId()) {
			case R.id.btn_expand:
				mExpanded.put(holder.story.getId(), true);
				setExpanded(holder, true);
				onExpand();
				break;
			case R.id.btn_collapse:
				mExpanded.delete(holder.story.getId());
				setExpanded(holder, false);
				break;
			case R.id.txt_read_more:
				if (mOnStoryClickListener != null) {
					mOnStoryClickListener.onReadMoreClick(holder.story);
				}
				break;
			default:
				if (mOnStoryClickListener != null) {
					mOnStoryClickListener.onItemClick(v);
				}
				break;
			}
		}
	};
}
