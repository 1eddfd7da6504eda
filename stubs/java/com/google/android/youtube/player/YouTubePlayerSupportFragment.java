// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (stubs/, not the
// vendor's code). It plays no real video: its view is a plain black area; initialize() answers
// with a player that, given a video, reports loading and loaded, and on play reports started and
// playing, then the end of the video after PLAY_MILLIS. release() stops it.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Posts success to the main looper on a later turn rather than calling back inside initialize, and
 * each call yields a new Player whose pending end runnable and listeners are its own.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    /**
     * How long the stand-in "plays" a video.
     */
    public static final long PLAY_MILLIS = 10000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(), false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private PlaybackEventListener mPlaybackEventListener;
        private PlayerStateChangeListener mPlayerStateChangeListener;
        private String mVideoId;

        private final Runnable mEnd = new Runnable() {
            @Override
            public void run() {
                if (mPlayerStateChangeListener != null) {
                    mPlayerStateChangeListener.onVideoEnded();
                }
                if (mPlaybackEventListener != null) {
                    mPlaybackEventListener.onStopped();
                }
            }
        };

        @Override
        public void release() {
            mHandler.removeCallbacks(mEnd);
            mVideoId = null;
        }

        /**
         * Empty here, so the call changes nothing, unlike the real player, where it shows or hides
         * the fullscreen button.
         */
        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackEventListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mPlayerStateChangeListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            mVideoId = videoId;
            if (mPlayerStateChangeListener != null) {
                mPlayerStateChangeListener.onLoading();
                mPlayerStateChangeListener.onLoaded(videoId);
            }
        }

        @Override
        public void play() {
            if (mVideoId == null) {
                return;
            }
            if (mPlayerStateChangeListener != null) {
                mPlayerStateChangeListener.onVideoStarted();
            }
            if (mPlaybackEventListener != null) {
                mPlaybackEventListener.onPlaying();
            }
            mHandler.removeCallbacks(mEnd);
            mHandler.postDelayed(mEnd, PLAY_MILLIS);
        }
    }
}
