/*
 * Shows a video's thumbnail with a play button, and on play swaps in the player frame built by
 * BrightcovePlayerFragment and starts the video. The video comes from the fragment arguments. Its
 * URL is picked from its URL map by device quality, or fetched from BrightcoveApi by numeric id,
 * and in both cases handed to initVideo. A play() call made before the view exists is deferred
 * through a flag that onCreateView consumes, and release() puts the thumbnail and button back.
 */
package com.renvato.app.fragment.video;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brightcove.mobile.mediaapi.model.Video;
import com.renvato.R;
import com.renvato.api.brightcove.BrightcoveApi;
import com.renvato.app.util.BrightcoveUtil;
import com.renvato.app.util.Device;
import com.renvato.app.util.Util;

import se.evrato.util.NewImageLoader;

public class VideoBrightcovePlayerFragment extends BrightcovePlayerFragment implements View.OnClickListener,
		VideoControllerInterface {

	private static final String TAG = VideoBrightcovePlayerFragment.class.getSimpleName();
	private static NewImageLoader.Loader sImageLoader = new NewImageLoader.Loader().cache();

	// view
	private ImageView mThumbnailView;
	private View mBtnPlay;
	private View mPlayerView;
	private ViewGroup mRoot;

	@SuppressWarnings("deprecation")
	public static VideoBrightcovePlayerFragment newInstance(com.renvato.api.model.Video video) {

		VideoBrightcovePlayerFragment videoFragment = new VideoBrightcovePlayerFragment();

		Bundle args = new Bundle();
		args.putParcelable("video", video);
		videoFragment.setArguments(args);

		return videoFragment;
	}

	public com.renvato.api.model.Video getVideo() {
		return getArguments().getParcelable("video");
	}

	private AsyncTask<?, ?, com.brightcove.mobile.mediaapi.model.Video> mVideoByIdTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inherited player frame is kept aside and attached only by initializePlayback, so
		// until then the root holds just the thumbnail and the play button.
		mPlayerView = super.onCreateView(inflater, container, savedInstanceState);

		mRoot = new FrameLayout(getActivity());
		mThumbnailView = new ImageView(getActivity());

		sImageLoader.setImageViewAndUrl(mThumbnailView, Util.encodeUrl(getVideo().getThumbnail())).load();
		

		mBtnPlay = inflater.inflate(R.layout.btn_play, mRoot, false);
		mBtnPlay.setId(R.id.btn_play);
		mBtnPlay.setOnClickListener(this);
		mRoot.addView(mThumbnailView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRoot.addView(mBtnPlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		final com.renvato.api.model.Video video = getVideo();
		// For local Brightcove videos, the thumbnail URL comes from the API by numeric id, which
		// must parse as a long or parseLong throws. The response loads that URL into the thumbnail
		// view.
		if (video.isLocalBrightcoveVideo()) {
			BrightcoveApi.getInstance().getThumbnailUrlById(Long.parseLong(video.getVideoId()),
					new BrightcoveThumbnailUrlResponseListener());
		} else {
			sImageLoader.setImageViewAndUrl(mThumbnailView, video.getThumbnail());
		}

		// Acts on a play() request that arrived before the view existed. The flag is cleared
		// either way, so it fires only once.
		if (mInitialPlaybackStart) {
			initializePlayback();
		}
		mInitialPlaybackStart = false;

		return mRoot;
	}

	@Override
	public void release() {
		stopPlayback();
		if (mPlayerView != null) {
			mRoot.removeView(mPlayerView);
		}
		if (mBtnPlay != null) {
			mBtnPlay.setVisibility(View.VISIBLE);
			mThumbnailView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private boolean mInitialPlaybackStart = false;

	void initializePlayback() {

		// Video controlling ...
		if (mRoot.indexOfChild(mPlayerView) < 0) {
			// Inserting at the button's index places the player above the thumbnail and below the
			// play button.
			mRoot.addView(mPlayerView, mRoot.indexOfChild(mBtnPlay));
		}

		mBtnPlay.setVisibility(View.GONE);
		mThumbnailView.setVisibility(View.GONE);

		com.renvato.api.model.Video video = getVideo();
		// The URL is the entry for the device's quality key, or the map's first value if that key
		// is missing. With no URLs, a numeric video id starts an API lookup whose answer goes
		// through selectRendition to initVideo; otherwise a toast reports that the video is not
		// available.
		if (!video.getVideoUrls().isEmpty()) {
			String videoUri = video.getVideoUrls().get(Device.getDevice().getVideoQualityType());

			if (videoUri == null) {
				// As a last fallback, just use any available URL
				videoUri = video.getVideoUrls().values().iterator().next();
			}
			initVideo(videoUri);
		} else if (Util.isInteger(video.getVideoId())) {

			mVideoByIdTask = BrightcoveApi.getInstance().getVideoById(Long.valueOf(video.getVideoId()),
					new RequestResponseListener());
		} else {
			Toast.makeText(getActivity(), "Video Not Available", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The parent handles taps on the player frame; this method handles the play button.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_play:
			initializePlayback();
			break;
		default:
			// do nothing
			break;
		}
	}

	class RequestResponseListener implements BrightcoveApi.BrightcoveResponseListener {

		@Override
		public void onResponse(Video video) {
			initVideo(BrightcoveUtil.selectRendition(video));
		}

		@Override
		public void onError() {
			VideoBrightcovePlayerFragment.this.onError();
		}
	}
	
	private class BrightcoveThumbnailUrlResponseListener implements BrightcoveApi.ThumbnailUrlResponseListener {

		@Override
		public void onResponse(String thumbnailUrl) {
			sImageLoader.setImageViewAndUrl(mThumbnailView, thumbnailUrl).load();
		}

		@Override
		public void onError() {
		}
	}

	@Override
	public String getTitle() {
		return getVideo().getTitle();
	}

	@Override
	public int getDrawableResource() {
		return R.drawable.ic_sigseries;
	}

	@Override
	public void play() {
		// mRoot is null until onCreateView runs, so a request made earlier is stored for
		// onCreateView to act on.
		if (mRoot == null) {
			mInitialPlaybackStart = true;
		} else {
			initializePlayback();
		}
	}
}
