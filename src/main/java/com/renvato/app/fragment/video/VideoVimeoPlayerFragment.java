/*
 * Shows a video's thumbnail and a play button, and on play puts an HTML5WebView with the Vimeo
 * embed over the thumbnail. The embed HTML is built from a string resource filled with the video
 * id and the web view's measured width and height, and it is loaded on the first global layout. A
 * play() call made before the view exists sets a flag that onCreateView consumes. release()
 * reloads the web view, detaches its layout and shows the play button again.
 */
package com.renvato.app.fragment.video;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvato.R;
import com.renvato.api.model.Video;
import com.renvato.app.fragment.base.BaseFragment;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.widget.HTML5WebView;

import se.evrato.util.LogUtil;
import se.evrato.util.NewImageLoader;

public class VideoVimeoPlayerFragment extends BaseFragment implements View.OnClickListener, VideoControllerInterface {

	private static final String TAG = VideoVimeoPlayerFragment.class.getSimpleName();
	private static NewImageLoader.Loader sImageLoader = new NewImageLoader.Loader().cache();
	private HTML5WebView mPlayerView;

	// view
	private ImageView mThumbnailView;
	private View mBtnPlay;
	private ViewGroup mRoot;

	@SuppressWarnings("deprecation")
	public static VideoVimeoPlayerFragment newInstance(Video video) {

		VideoVimeoPlayerFragment videoFragment = new VideoVimeoPlayerFragment();

		Bundle args = new Bundle();
		args.putParcelable("video", video);
		videoFragment.setArguments(args);

		return videoFragment;
	}

	public Video getVideo() {
		return getArguments().getParcelable("video");
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mPlayerView = new HTML5WebView(getActivity());

		mRoot = new FrameLayout(getActivity());
		mThumbnailView = new ImageView(getActivity());

		sImageLoader.setImageViewAndUrl(mThumbnailView, getVideo().getThumbnail()).load();

		mBtnPlay = inflater.inflate(R.layout.btn_play, mRoot, false);
		mBtnPlay.setId(R.id.btn_play);
		mBtnPlay.setOnClickListener(this);

		// load the embed once the player view has been measured
		mPlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// The listener removes itself first, so the embed is built and loaded only once.
				// The removal method has a different name before Jelly Bean, hence the version
				// check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mPlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mPlayerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				// The view's pixel size goes into the embed, so the embedded player matches the
				// space the web view was laid out in.
				String data = getString(R.string.vimeo_video_embed, getVideo().getVideoId(),
						Integer.toString(Math.round(mPlayerView.getWidth())),
						Integer.toString(Math.round(mPlayerView.getHeight())));

				mPlayerView.loadData(data, "text/html", "UTF-8");
			}
		});

		mRoot.addView(mThumbnailView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRoot.addView(mBtnPlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Acts on a play() request made before the view existed; the flag is then cleared so it
		// fires once.
		if (mInitialPlaybackStart) {
			initializePlayback();
		}
		mInitialPlaybackStart = false;

		return mRoot;
	}

	@Override
	public void release() {
		LogUtil.d(TAG, "release");
		// The web view is reloaded before its layout is detached. The thumbnail is never hidden in
		// this class, so only the button has to be shown again.
		if (mPlayerView != null) {
			mPlayerView.reload();
		}

		if (mPlayerView != null) {
			mRoot.removeView(mPlayerView.getLayout());
		}
		if (mBtnPlay != null) {
			mBtnPlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private boolean mInitialPlaybackStart = false;

	void initializePlayback() {
		// Inserted at the play button's index, so the player sits above the thumbnail and below
		// the button until the button is hidden. It is skipped when already attached, because
		// adding a child that has a parent throws.
		if (mRoot.indexOfChild(mPlayerView.getLayout()) < 0) {
			mRoot.addView(mPlayerView.getLayout(), mRoot.indexOfChild(mBtnPlay));
		}
		mBtnPlay.setVisibility(View.GONE);
		// Every call is logged as a started video, including repeated plays after release.
		FlurryHelper.logEvent("Video started playing", new String[] { "Type", "Vimeo", "Id", getVideo().getVideoId() });
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_play:
			initializePlayback();
			break;
		default:
			// do nothing
			break;
		}
	}

	@Override
	public String getTitle() {
		return getVideo().getTitle();
	}

	@Override
	public int getDrawableResource() {
		return R.drawable.ic_vimeo;
	}

	@Override
	public void play() {
		// mRoot is null until onCreateView runs, so earlier requests are deferred through the
		// flag.
		if (mRoot == null) {
			mInitialPlaybackStart = true;
		} else {
			initializePlayback();
		}
	}
}
