package com.renvato.app.widget.video.player.internal;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import com.renvato.app.widget.video.player.listener.OnPlayerStateChangeListener;

import java.io.IOException;
import java.util.Map;

/**
 * A video view over {@link MediaPlayer} whose player and state are open to subclasses. The media
 * opens as soon as a URI is set and is shown once the surface exists. Every change of the state
 * (the STATE_ codes) is reported to the {@link OnPlayerStateChangeListener}.
 */
public class BaseVideoView extends SurfaceView {

	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	protected MediaPlayer mMediaPlayer;

	private Uri mUri;
	private Map<String, String> mHeaders;
	private int mCurrentState = STATE_IDLE;
	/** What start() or pause() asked for before the player was ready. */
	private int mTargetState = STATE_IDLE;
	private int mSeekWhenPrepared;
	private int mCurrentBufferPercentage;
	private SurfaceHolder mSurfaceHolder;
	private MediaController mMediaController;

	private OnPlayerStateChangeListener mOnPlayerStateChangeListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;

	public BaseVideoView(Context context) {
		super(context);
		init();
	}

	public BaseVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BaseVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		getHolder().addCallback(mSurfaceCallback);
	}

	public void setVideoURI(Uri uri) {
		setVideoURI(uri, null);
	}

	public void setVideoURI(Uri uri, Map<String, String> headers) {
		mUri = uri;
		mHeaders = headers;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		if (mUri == null) {
			return;
		}
		release(false);
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnInfoListener(mInfoListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mCurrentBufferPercentage = 0;
			mMediaPlayer.setDataSource(getContext(), mUri, mHeaders);
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			mMediaPlayer.prepareAsync();
			setState(STATE_PREPARING);
		} catch (IOException e) {
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException e) {
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void setState(int state) {
		final int oldState = mCurrentState;
		mCurrentState = state;
		if (oldState != state && mOnPlayerStateChangeListener != null) {
			mOnPlayerStateChangeListener.onVideoViewStateChanged(oldState, state);
		}
	}

	/**
	 * One of the STATE_ codes.
	 */
	public int getState() {
		return mCurrentState;
	}

	/**
	 * True from setVideoURI until the player is let go by stopPlayback or suspend, errors included.
	 */
	public boolean hasVideoAttached() {
		return mMediaPlayer != null;
	}

	protected boolean isInPlaybackState() {
		return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
				&& mCurrentState != STATE_PREPARING;
	}

	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			setState(STATE_PLAYING);
		}
		mTargetState = STATE_PLAYING;
	}

	public void pause() {
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			setState(STATE_PAUSED);
		}
		mTargetState = STATE_PAUSED;
	}

	/**
	 * Before the player is prepared, the position is kept and sought once it is.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	/**
	 * Stops and lets the player go; the view is idle until the next setVideoURI.
	 */
	public void stopPlayback() {
		release(true);
	}

	/**
	 * Lets the player go but keeps what start() or pause() last asked for.
	 */
	public void suspend() {
		release(false);
	}

	private void release(boolean clearTargetState) {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			setState(STATE_IDLE);
			if (clearTargetState) {
				mTargetState = STATE_IDLE;
			}
		}
	}

	public int getDuration() {
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
	}

	/**
	 * MediaPlayer has no public way to tell a source that cannot pause or seek, so every source
	 * can.
	 */
	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	/**
	 * The controller is set up by the caller (anchor and player); the view enables it once the
	 * media is prepared and hides it when playback ends or fails.
	 */
	public void setMediaController(MediaController controller) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		if (mMediaController != null) {
			mMediaController.setEnabled(isInPlaybackState());
		}
	}

	public void setOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
		mOnPlayerStateChangeListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			setState(STATE_PREPARED);
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			if (mMediaController != null) {
				mMediaController.setEnabled(true);
			}
			if (mSeekWhenPrepared != 0) {
				seekTo(mSeekWhenPrepared);
			}
			if (mTargetState == STATE_PLAYING) {
				start();
			}
		}
	};

	private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			setState(STATE_PLAYBACK_COMPLETED);
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			setState(STATE_ERROR);
			mTargetState = STATE_ERROR;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, what, extra);
			}
			// Handled here, so the player does not go on to report a completion.
			return true;
		}
	};

	private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mCurrentBufferPercentage = percent;
		}
	};

	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(null);
			}
		}
	};
}
