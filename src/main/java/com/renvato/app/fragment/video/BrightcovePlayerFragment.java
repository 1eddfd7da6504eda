/*
 * Plays one video URI in a full-size frame that stacks the video view under loading, error, play
 * and seek-position overlays, with a VideoController anchored over the frame. Player state changes
 * drive the overlays, the action bar (through the hosting activity, which onAttach requires to
 * implement OnVideoFragmentStateChangeListener) and a handler loop that reports the playback
 * position about once a second. Subclasses call initVideo with a URI after onCreateView has built
 * the views. onPause stops a playing video and remembers its position, and onResume reopens the
 * same URI at that position.
 */
package com.renvato.app.fragment.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.app.fragment.base.BaseFragment;
import com.renvato.app.fragment.listener.OnVideoFragmentStateChangeListener;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.Util;
import com.renvato.app.widget.video.player.PlayVideoView;
import com.renvato.app.widget.video.player.PlayerBase;
import com.renvato.app.widget.video.player.VideoController;
import com.renvato.app.widget.video.player.internal.BaseVideoView;
import com.renvato.app.widget.video.player.internal.IMediaPlayerControl;
import com.renvato.app.widget.video.player.listener.OnPlayerStateChangeListener;
import com.renvato.app.widget.video.player.listener.SimplePlayerListener;

public class BrightcovePlayerFragment extends BaseFragment implements View.OnClickListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

	private static final String TAG = BrightcovePlayerFragment.class.getSimpleName();

	/**
	 * Message code for the self-rescheduling progress update: each handled message reads the
	 * position, reports it, and posts the next one while the video plays.
	 */
	private static final int MSG_UPDATE_PROGRESS = 2;

	private ImageView mPlayView;
	private TextView mPositionOverlayView;
	private FrameLayout mLoadingView;
	private FrameLayout mErrorView;

	// Player Controller
	private VideoController mVideoController;
	private PlayVideoView mVideoView;
	private boolean mPositionsOverlayEnabled = false;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				int position = mVideoView.getCurrentPosition();
				if (mOnProgressChangedListener != null) {
					mOnProgressChangedListener.onProgressChanged(position);
				}
				// schedule the next update on the next full second
				if (mVideoView.isPlaying()) {
					// The delay lands the next update on a whole second. At position 3250 ms the
					// delay is 1000 - 250 = 750 ms, so the next report comes near 4000 ms. Once
					// playback stops, nothing is rescheduled and the chain ends.
					sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), 1000 - (position % 1000));
				}
				break;
			}
		};
	};
	/**
	 * Receives each position the handler reports; when it is null, updates still reschedule but
	 * report nowhere.
	 */
	private PlayerBase.OnProgressChangedListener mOnProgressChangedListener;

	/**
	 * Reacts to controller seek gestures only when the position overlay is enabled. Progress
	 * updates pause during the drag so they do not compete with the overlay text, and they resume
	 * once the drag ends.
	 */
	private SimplePlayerListener mSimplePlayerListener = new SimplePlayerListener() {

		@Override
		public void onVideoControllerSeekStart() {
			if (mPositionsOverlayEnabled) {
				animateView(mPositionOverlayView, true);
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
			}
		}

		@Override
		public void onVideoControllerSeekChange(long position) {
			if (mPositionsOverlayEnabled) {
				mPositionOverlayView.setText(Util.stringForTime(position));
			}
		}

		@Override
		public void onVideoControllerSeekEnd() {
			if (mPositionsOverlayEnabled) {
				// The overlay stays for 200 ms after release before it fades. The update sent
				// right away restarts the per-second chain, which continues only if the video is
				// playing.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						animateView(mPositionOverlayView, false);
					}
				}, 200);
				mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			}
		}
	};
	/**
	 * Adapter through which the VideoController reads and drives playback. Every call forwards to
	 * mVideoView, so it works only after onCreateView has created that view.
	 */
	private IMediaPlayerControl mMediaPlayerControl = new IMediaPlayerControl() {

		@Override
		public int getDuration() {
			return mVideoView.getDuration();
		}

		@Override
		public int getCurrentPosition() {
			return mVideoView.getCurrentPosition();
		}

		@Override
		public void seekTo(int pos) {
			mVideoView.seekTo(pos);
		}

		@Override
		public boolean isPlaying() {
			return mVideoView.isPlaying();
		}

		@Override
		public int getBufferPercentage() {
			return mVideoView.getBufferPercentage();
		}

		@Override
		public boolean canPause() {
			return mVideoView.canPause();
		}

		@Override
		public boolean canSeekBackward() {
			return mVideoView.canSeekBackward();
		}

		@Override
		public boolean canSeekForward() {
			return mVideoView.canSeekForward();
		}

		@Override
		public void start() {
			mVideoView.start();
		}

		@Override
		public void pause() {
			mVideoView.pause();
		}
	};
	private OnPlayerStateChangeListener mOnPlayerStateChangeListener = new OnPlayerStateChangeListener() {

		@Override
		public void onVideoViewStateChanged(int oldState, int newState) {
			// Loading overlay, action bar and controls follow the new state. Preparing shows the
			// spinner and disables the controls; prepared and error hide the spinner, and only
			// prepared enables the controls; pause brings the action bar back and stops progress
			// updates.
			switch (newState) {
			case BaseVideoView.STATE_ERROR:
				animateView(mLoadingView, false);
				mListener.setActionbarVisible(true);
				mVideoController.setVideoControlsEnabled(false);
				break;
			case BaseVideoView.STATE_PREPARING:
				animateView(mLoadingView, true);
				mListener.setActionbarVisible(true);
				mVideoController.setVideoControlsEnabled(false);
				break;
			case BaseVideoView.STATE_PREPARED:
				animateView(mLoadingView, false);
				mListener.setActionbarVisible(true);
				mVideoController.setVideoControlsEnabled(true);
				break;
			case BaseVideoView.STATE_PLAYING:
				mVideoController.show();
				animateView(mLoadingView, false);
				// The action bar is hidden on entering this state, except when coming from
				// STATE_IDLE.
				if (oldState != BaseVideoView.STATE_IDLE) {
					mListener.setActionbarVisible(false);
				}
				// Clearing pending updates before sending one keeps a single update chain running,
				// even when the playing state is entered repeatedly.
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
				mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				break;
			case BaseVideoView.STATE_PAUSED:
				animateView(mLoadingView, false);
				mListener.setActionbarVisible(true);
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
				break;
			default:
				// do nothing
				break;
			}
			if (mPlayerStateChangeListener != null) {
				mPlayerStateChangeListener.onVideoViewStateChanged(oldState, newState);
			}
		}
	};

	private OnPlayerStateChangeListener mPlayerStateChangeListener;
	private OnVideoFragmentStateChangeListener mListener;

	@SuppressWarnings("deprecation")
	public static BrightcovePlayerFragment newInstance() {
		return new BrightcovePlayerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Children are stacked in the order they are added. The video sits at the bottom and the
		// centred, wrap-content position overlay on top, with the loading, error and play overlays
		// filling the frame in between.
		FrameLayout view = new FrameLayout(getActivity());
		mVideoView = new PlayVideoView(getActivity());
		mLoadingView = (FrameLayout) inflater.inflate(R.layout.video_loading, view, false);
		mErrorView = (FrameLayout) inflater.inflate(R.layout.video_error, view, false);
		mPositionOverlayView = (TextView) inflater.inflate(R.layout.video_position_overlay, view, false);
		mPlayView = new ImageView(getActivity());
		mPlayView.setImageResource(R.drawable.btn_play);

		mPositionOverlayView.setVisibility(View.GONE);

		mPlayView.setVisibility(View.GONE);

		// Controller
		mVideoController = new VideoController(getActivity(), mMediaPlayerControl, mSimplePlayerListener);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		view.addView(mVideoView, flp);

		view.addView(mLoadingView, flp);
		view.addView(mErrorView, flp);
		view.addView(mPlayView, flp);
		FrameLayout.LayoutParams lpParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		view.addView(mPositionOverlayView, lpParams);
		// The controller is anchored to the whole frame. The video view gets the controller and
		// the state listener above, which together drive overlay and controller changes.
		mVideoController.setAnchorView(view);
		mVideoController.setMediaPlayer(mMediaPlayerControl);
		mVideoView.setMediaController(mVideoController);
		mVideoView.setOnPlayerStateChangeListener(mOnPlayerStateChangeListener);
		// END Controller

		mErrorView.setVisibility(View.GONE);

		view.setOnClickListener(this);

		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnInfoListener(this);

		// onClick matches this id to toggle the controller on taps anywhere in the frame.
		view.setId(R.id.brightcove_container);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void stopPlayback() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	/**
	 * Where onPause stopped a playing video, or -1; onResume opens it again there.
	 */
	private int mStoppedAt = -1;

	@Override
	public void onResume() {
		super.onResume();
		// The prepared listener set in initVideo starts it once it is ready.
		if (mStoppedAt >= 0) {
			mVideoView.setVideoURI(mVideoView.getVideoUri());
			mVideoView.seekTo(mStoppedAt);
			mStoppedAt = -1;
		}
	}

	@Override
	public void onPause() {

		// Only a playing video is recorded. A paused or idle one leaves mStoppedAt at -1, so
		// onResume does nothing for it.
		if (mMediaPlayerControl != null && mMediaPlayerControl.isPlaying()) {
			mStoppedAt = mVideoView.getCurrentPosition();
			stopPlayback();
		}
		super.onPause();
	}

	void initVideo(final String videoUri) {

		// A null URI reports an error instead of playing. Posting through the handler delivers the
		// callback on a later turn of the message loop, not inside this call.
		if (videoUri == null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mListener.onPlaybackError();
				}
			});
		} else {
			// Once preparation finishes, the controller is shown if a video is attached, playback
			// starts and the view lays itself out again.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (mVideoView.hasVideoAttached()) {
						mVideoController.show();
					}
					mVideoView.start();
					mVideoView.requestLayout();
				}
			});
			mVideoView.setVideoURI(Uri.parse(videoUri));
			// Playback also starts right away unless the activity is gone or finishing, and only
			// that start is logged as a played video.
			if (getActivity() != null && !getActivity().isFinishing()) {
				mVideoView.start();
				FlurryHelper.logEvent("Video started playing", new String[] { "Type", "Brightcove", "Url", videoUri });
			}
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing on attach guarantees mListener is set for the state, error and completion
		// callbacks, which use it without a null check.
		if (!(activity instanceof OnVideoFragmentStateChangeListener)) {
			throw new RuntimeException(activity + " needs to implement " + "OnVideoFragmentStateChangeListener");
		}
		mListener = (OnVideoFragmentStateChangeListener) activity;
	}

	private void animateView(View view, boolean in) {
		// Returns early when the view is already in the wanted state, so repeated calls do not
		// replay the fade.
		if( (in && view.getVisibility() == View.VISIBLE)
				|| ( !in && view.getVisibility() != View.VISIBLE)) {
			return;
		}
		
		// Visibility changes even when the activity is gone; in that case only the fade animation
		// is skipped.
		view.setVisibility(in ? View.VISIBLE : View.GONE);

		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		int animId = 0;
		if (in) {
			animId = R.anim.fade_in;
		}
		else {
			animId = R.anim.fade_out;
		}
		Animation anim = AnimationUtils.loadAnimation(getActivity(), animId);
		view.startAnimation(anim);
	}

	void triggerErrorView() {

	}

	/**
	 * Shared error path for media player errors and subclass request failures; it tells the
	 * hosting activity that playback failed.
	 */
	void onError() {
		triggerErrorView();
		mListener.onPlaybackError();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// Buffering start and end toggle the loading overlay. Other info codes are ignored, and
		// false is returned in every case.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START: // 701
			animateView(mLoadingView, true);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END: // 702
			animateView(mLoadingView, false);
			break;
		}

		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mListener.onPlaybackComplete();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onError();
		return false;
	}

	@Override
	public void onClick(View v) {

		// Taps on the frame toggle controller visibility. Other view ids are ignored, so a
		// subclass that passes its own clicks up is unaffected.
		switch (v.getId()) {
		case R.id.brightcove_container:
			if (mVideoController.isShowing()) {
				mVideoController.hide();
			} else {
				mVideoController.show();
			}
			break;
		}
	}
}
