/*
 * A FrameLayout video player that stacks a video view, an error panel, an image view, a loading
 * panel and a centred position overlay, and wires them to a VideoController. Controller commands
 * reach the video view through mMediaPlayerControl. State changes come back through
 * mOnPlayerStateChangeListener, which toggles the loading panel, the screen-on flag, the controls
 * and the progress tick, then forwards the change to an outside listener. While playing, mHandler
 * reports the position to a listener on each whole second. Playback begins with playSingleVideo;
 * onClick ignores taps while hasVideoAttached is false.
 */
package com.renvato.app.widget.video.player;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.app.util.Util;
import com.renvato.app.widget.video.player.internal.BaseVideoView;
import com.renvato.app.widget.video.player.internal.IMediaPlayerControl;
import com.renvato.app.widget.video.player.listener.OnPlayerStateChangeListener;
import com.renvato.app.widget.video.player.listener.PlayerBaseListener;
import com.renvato.app.widget.video.player.listener.SimplePlayerListener;

import se.evrato.util.LogUtil;

public class PlayerBase extends FrameLayout implements OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {
	
	/**
	 * Log tag used by promptError.
	 */
	private static final String TAG = PlayerBase.class.getSimpleName();
	/**
	 * While false, the no-video check in onPrepared shows no error panel.
	 */
	private static final boolean DEBUG_VERSION = false;
	/**
	 * The what-code of the self-rescheduling progress message. It is removed on seek start, on
	 * pause and in destroy.
	 */
	private static final int MSG_UPDATE_PROGRESS = 2;
	
	/**
	 * Error kinds passed to PlayerBaseListener.onPlayerError; initVideo sends BAD_URL_ERROR for a
	 * null URL.
	 */
	public static enum PlayerError {
		BAD_URL_ERROR,
	}

	/**
	 * Called on the UI handler with the video view's current position, as read in mHandler.
	 */
	public static interface OnProgressChangedListener {
		public void onProgressChanged(int progress);
	}
	
	private VideoController mVideoController;
	private PlayVideoView mVideoView;
	private AudioManager mAudioManager;
	
	private FrameLayout mLoadingView;

	private FrameLayout mErrorView;
	private TextView mPositionOverlayView;

	private ImageView mPlayView;

	private OnProgressChangedListener mOnProgressChangedListener;

	private OnCompletionListener mOnCompletionListener;
	private String mVideoUri;
	private PlayerBaseListener mPlayerBaseListener;
	/**
	 * Set only by setOrientation. Its default of 0 is not ORIENTATION_PORTRAIT, so until it is
	 * set, taps toggle the controller rather than playback.
	 */
	private int mCurrentOrientation;
	private OnErrorListener mErrorListener;
	private OnPlayerStateChangeListener mPlayerStateChangeListener;
	/**
	 * Gates the seek-time overlay in mSimplePlayerListener; it is false by default.
	 */
	private boolean mPositionsOverlayEnabled = false;

	public PlayerBase(Context context) {
        super(context);
        init(null);
    }

    public PlayerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PlayerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Child order sets drawing order: the video view is at the bottom, then the error panel, the
     * image view and the loading panel, with the position overlay on top.
     */
    private void init(final AttributeSet attrs) {
    	final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	mVideoView = new PlayVideoView(getContext());
        
        mLoadingView = (FrameLayout) inflater.inflate(R.layout.video_loading, this, false);
        mErrorView = (FrameLayout) inflater.inflate(R.layout.video_error, this, false);
		mPositionOverlayView = (TextView) inflater.inflate(R.layout.video_position_overlay, this, false);
        
		mPlayView = new ImageView(getContext());
		mPlayView.setImageResource(R.drawable.btn_play);

		mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        
		mPositionOverlayView.setVisibility(View.GONE);
        mPlayView.setVisibility(View.GONE);
        
        // Instance field initializers run before the constructor body calls init, so
        // mMediaPlayerControl and mSimplePlayerListener are already non-null here.
        mVideoController = new VideoController(getContext(), mMediaPlayerControl, mSimplePlayerListener);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

        addView(mVideoView, params);
        addView(mErrorView, params);
        addView(mPlayView, params);
        addView(mLoadingView, params);
        
        final LayoutParams overlayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(mPositionOverlayView, overlayParams);
        
        mVideoController.setAnchorView(this);
        mVideoController.setMediaPlayer(mMediaPlayerControl);

        mVideoView.setMediaController(mVideoController);
        // Routes the video view's state changes through the internal listener, which in turn calls
        // any outside one.
        mVideoView.setOnPlayerStateChangeListener(mOnPlayerStateChangeListener);
        
        mErrorView.setVisibility(View.GONE);
        
        // Taps on the frame itself reach onClick, which filters on v == this.
        this.setOnClickListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnInfoListener(this);
    }
    
    /**
     * The stored value decides what a tap does in onClick.
     */
    public void setOrientation(final int orientation) {
    	mVideoController.setOrientation(orientation);
    	mCurrentOrientation = orientation;
    }
    
    /**
     * Removing the pending tick stops mHandler from polling the video view after playback is torn
     * down.
     */
    public void destroy() {
        mVideoView.stopPlayback();
        mVideoView.suspend();
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    public boolean isPlaying() {
        return mVideoView == null ? false : mVideoView.isPlaying();
    }

	public boolean isPaused() {
    	// Unlike isPlaying, this has no null check; mVideoView is assigned in init.
    	return mVideoView.getState() == BaseVideoView.STATE_PAUSED;
    }

    public void setLiveEnabled(final boolean enabled) {
    	mVideoController.setLiveEnabled(enabled);
    }

    private SimplePlayerListener mSimplePlayerListener = new SimplePlayerListener() {
    	
    	// Fades the overlay in and stops the tick chain so position callbacks pause while the user
    	// drags.
    	@Override
    	public void onVideoControllerSeekStart() {
    		if (mPositionsOverlayEnabled) {
    			animateView(mPositionOverlayView, true);
    			mHandler.removeMessages(MSG_UPDATE_PROGRESS);
    		}
    	}
    	
    	@Override
    	public void onVideoControllerSeekChange(final long progress) {
    		if (mPositionsOverlayEnabled) {
    			mPositionOverlayView.setText(Util.stringForTime(progress));
    		}
    	}
    	
    	@Override
    	public void onVideoControllerSeekEnd() {
    		if (mPositionsOverlayEnabled) {
    			// Leaves the final seek time on screen for 200 ms before fading the overlay out.
    			postDelayed(new Runnable() {
					@Override
					public void run() {
						animateView(mPositionOverlayView, false);
					}
				}, 200l);
    			// Restarts the tick chain at once so listeners see the new position.
    			mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    		}
    	}
    };
    
    /**
     * Adapter that lets VideoController drive the video view. PlayerBase's own pause and resume
     * also go through it.
     */
    private IMediaPlayerControl mMediaPlayerControl = new IMediaPlayerControl() {
    	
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
        public int getBufferPercentage() {
            return mVideoView.getBufferPercentage();
        }

        @Override
        public int getCurrentPosition() {
            return mVideoView.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return mVideoView.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return mVideoView.isPlaying();
        }

        @Override
        public void pause() {
            mVideoView.pause();
        }

        @Override
        public void seekTo(final int msec) {
        	mVideoView.seekTo(msec);
        }

        @Override
        public void start() {
            mVideoView.start();
        }
    };

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * view.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			
			case MSG_UPDATE_PROGRESS:
				final int position = mVideoView.getCurrentPosition();
				if (mOnProgressChangedListener != null) {
					mOnProgressChangedListener.onProgressChanged(position);
				}
				
				// Schedule the next update on the next full second
				if (mVideoView.isPlaying()) {
					// The delay lands the next tick on a whole second. For example, position 3450
					// gives 1000 - 450 = 550 ms, so the next tick comes at 4000; position 0 waits
					// a full 1000 ms. The chain ends by itself once isPlaying is false.
					sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), 1000 - (position % 1000));
				}
				break;
			}
		}
    	
    };

	private OnPlayerStateChangeListener mOnPlayerStateChangeListener = new OnPlayerStateChangeListener() {
		
		@Override
		public void onVideoViewStateChanged(final int oldState, final int newState) {
			switch (newState) {
			
			// Controls stay disabled until STATE_PREPARED enables them.
			case BaseVideoView.STATE_PREPARING:
				animateView(mLoadingView, true);
				mVideoController.setVideoControlsEnabled(false);
				break;
				
			case BaseVideoView.STATE_ERROR:
				// Releases the screen-on flag and hides the loading panel; the controls stay
				// disabled.
				setKeepScreenOn(false);
				
				animateView(mLoadingView, false);
				mVideoController.setVideoControlsEnabled(false);
				break;
				
			case BaseVideoView.STATE_PLAYING:
				// The screen is kept on only in this state; the error, paused and completed states
				// clear the flag.
				setKeepScreenOn(true);
				
				mVideoController.show();
				
				animateView(mLoadingView, false);
				// Removing before sending keeps a single tick chain. Without it, each repeated
				// PLAYING transition would start another chain and deliver several updates per
				// second.
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
				mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				break;
				
			case BaseVideoView.STATE_PREPARED:
				animateView(mLoadingView, false);
				mVideoController.setVideoControlsEnabled(true);
				break;
				
			// paused
			case BaseVideoView.STATE_PAUSED:
				setKeepScreenOn(false);
				animateView(mLoadingView, false);
				// Stops the progress chain while paused; it restarts on the next transition to
				// STATE_PLAYING.
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
				break;
				
			case BaseVideoView.STATE_PLAYBACK_COMPLETED:
				// Only the screen flag changes here; the tick chain stops on its own because
				// isPlaying turns false.
				setKeepScreenOn(false);
				break;
			}
			
			// The outside listener runs after the internal handling, for every state, including
			// those the switch does not handle.
			if (mPlayerStateChangeListener != null) {
				mPlayerStateChangeListener.onVideoViewStateChanged(oldState, newState);
			}
		}
	};

	/**
	 * A null URL is reported through post, so the callback runs on a later pass of the message
	 * loop rather than inside this call. The extra code is always 0.
	 */
	void initVideo(String videoUri) {
        if (videoUri == null) {
            if (mPlayerBaseListener != null) {
                post(new Runnable() {
					@Override
					public void run() {
						mPlayerBaseListener.onPlayerError(PlayerError.BAD_URL_ERROR, 0);
					}
				});
            }
        } else {
        	// Each call replaces the prepared listener, which starts playback as soon as
        	// preparation ends, whether or not the video check passes.
        	mVideoView.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (!mVideoView.hasVideoAttached()) {
						if (DEBUG_VERSION) {
							promptError("No video attached");
						}
					}
					
					mVideoView.start();
					mVideoView.requestLayout();
				}
			});
			// Uri.parse does not validate the string, so a malformed URL surfaces later through
			// onError or STATE_ERROR.
			mVideoView.setVideoURI(Uri.parse(videoUri));
			// Kept so a click in STATE_ERROR can retry with the same URL.
			mVideoUri = videoUri;
        }

    }
	
	protected OnProgressChangedListener getOnProgressChangedListener() {
		return mOnProgressChangedListener;
	}

	private void animateView(final View view, final boolean in) {
		// && binds tighter than ||, so this returns early when the view is already in the target
		// state, which avoids restarting a fade.
		if (in && view.getVisibility() == View.VISIBLE
				|| !in && view.getVisibility() != View.VISIBLE) {
			return;
		}
		
		// Visibility is set before the fade animation is loaded and started.
		view.setVisibility(in ? View.VISIBLE : View.GONE);
		
		final int animRes = in ? R.anim.fade_in : R.anim.fade_out;
        final Animation anim = AnimationUtils.loadAnimation(getContext(), animRes);
        view.startAnimation(anim);
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}
	
	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		mOnProgressChangedListener = listener;
	}
	
	public void setPlayerBaseListener(PlayerBaseListener listener) {
		mPlayerBaseListener = listener;
	}

	public void setOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
		mPlayerStateChangeListener = listener;
	}
	
	public void setOnErrorListener(OnErrorListener listener) {
		mErrorListener = listener;
	}

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}
	
	public int getDuration() {
		return mVideoView.getDuration();
	}

	/**
	 * Goes through the same adapter the controller uses.
	 */
	public void pause() {
		mMediaPlayerControl.pause();
	}
	
	public void hideVideoController() {
		mVideoController.hide();
	}

	public void resume() {
		mMediaPlayerControl.start();
	}

	public void playSingleVideo(String url) {
		initVideo(url);
    }

    /**
     * Position in milliseconds, the same unit as getCurrentPosition; the null check matches
     * canSeekBackward.
     */
    public void seekTo(final int progress) {
    	if (mVideoView != null) {
    		mVideoView.seekTo(progress);
    	}
    }

    /**
     * 
     * @return true if the currently played video can be rewound
     */
	public boolean canSeekBackward() {
		return mVideoView != null && mVideoView.canSeekBackward();
	}

	public void setVolume(final float volume) {
		// Scales a fraction to the music stream's steps and rounds. For example, a maximum of 15
		// and 0.5 give 7.5, which rounds to 8. Flag 0 asks for no volume UI or sound. Values
		// outside 0 to 1 are not clamped here.
		final int adjustedVol = Math.round(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, adjustedVol, 0);
	}

	/**
	 * 
	 * @return The stream music relative volume.
	 */
	public float getVolume() {
		final int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The inverse of setVolume, using float division. After setVolume(0.5) with a maximum of
		// 15, this returns 8/15, about 0.533, not 0.5.
		return (float) volume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void promptError(String error) {
		LogUtil.d(TAG, "Video playback error: " + error);
		// Switches the panels directly, without the fade used by animateView.
		mErrorView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
    }

	protected PlayVideoView getVideoView() {
		return mVideoView;
	}

	@Override
	public void onClick(View v) {
		// Only clicks on the player itself count, and never before a video is attached or while in
		// STATE_PREPARING.
		if (v != this || !mVideoView.hasVideoAttached() || mVideoView.getState() == BaseVideoView.STATE_PREPARING) {
			return;
		}
		
		switch (mVideoView.getState()) {
		
		case BaseVideoView.STATE_ERROR:
			// Retry after an error
			if (mVideoUri != null) {
				initVideo(mVideoUri);
			}
			break;
			
		default:
			// In portrait, a tap toggles play and pause; in any other orientation, it shows or
			// hides the controller.
			if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mVideoView.isPlaying()) {
					mMediaPlayerControl.pause();
				} else {
					mMediaPlayerControl.start();
				}
			} else {
				if (mVideoController.isShowing()) {
					mVideoController.hide();
				} else {
					mVideoController.show();
				}
			}
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Forwards only; the state listener has already cleared the screen-on flag on
		// STATE_PLAYBACK_COMPLETED.
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mp);
		}
	}
	
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		// PlayerBaseListener takes precedence. When it is set, mErrorListener is not called and
		// true is returned. With neither listener, the result is also true.
		boolean onErrorCompleted = true;
		if (mPlayerBaseListener != null) {
			mPlayerBaseListener.onMediaPlayerError(mp, what, extra);
		} else if (mErrorListener != null) {
			onErrorCompleted = mErrorListener.onError(mp, what, extra);
		}
		return onErrorCompleted;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
		// Buffering start and end toggle the loading panel. The method returns false for every
		// code.
		switch (what) {
		
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			animateView(mLoadingView, true);
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			animateView(mLoadingView, false);
			break;
			
		}
		
		return false;
	}

}
