/*
 * Plays one YouTube video inside a FrameLayout that stacks a thumbnail, a play button and an error
 * view, with the SDK's player view inserted only once playback starts. Playback starts when the
 * button is clicked or when play() is called. If play() runs before the views exist, a flag defers
 * the start to onCreateView. Initialization callbacks configure the player and load the video.
 * Playback events then show or hide the host's action bar, and video end or errors are reported to
 * the host activity, which onAttach requires to implement OnVideoFragmentStateChangeListener.
 * release() frees the player and brings the play button back so playback can start again.
 */
package com.renvato.app.fragment.video;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.renvato.R;
import com.renvato.api.model.Video;
import com.renvato.app.fragment.listener.OnVideoFragmentStateChangeListener;
import com.renvato.app.util.FlurryHelper;

import se.evrato.util.NewImageLoader;
import se.evrato.util.NewImageLoader.Loader;

public class VideoYoutubePlayerFragment extends YouTubePlayerSupportFragment implements OnClickListener,
        OnInitializedListener, VideoControllerInterface {
    /**
     * Request code handed to getErrorDialog when the SDK reports a user-recoverable initialization
     * error.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private static final String TAG = VideoYoutubePlayerFragment.class.getSimpleName();

    private View mErrorView;
    private View mBtnPlay;
    /**
     * Player view built by the parent fragment; it is kept out of mRoot until initializePlayback
     * adds it, and release removes it again.
     */
    private View mPlayerView;

    private OnVideoFragmentStateChangeListener mListener;

    private ViewGroup mRoot;

    private ImageView mThumbnailView;
    private Dialog mErrorDialog;
    private YouTubePlayer mYouTubePlayer;
    /**
     * Set by play() when called before onCreateView, so playback begins as soon as the views
     * exist; onCreateView clears it after use.
     */
    private boolean mInitialPlaybackStart = false;

    /**
     * Static, so all instances share one loader and its cache.
     */
    private static Loader sImageLoader = new NewImageLoader.Loader().cache();

    /**
     * Stores the video in the fragment arguments under "video"; getVideo and every method using it
     * read it back from there, so instances made without this factory have no arguments to read.
     */
    public static VideoYoutubePlayerFragment newInstance(Video video) {
        VideoYoutubePlayerFragment frag = new VideoYoutubePlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", video);
        frag.setArguments(args);
        return frag;
    }

    public Video getVideo() {
        return getArguments().getParcelable("video");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for later rather than returned, so the thumbnail and play button show first and no
        // player view is on screen until playback is requested.
        mPlayerView = super.onCreateView(inflater, container, savedInstanceState);

        mRoot = new FrameLayout(getActivity());
        mThumbnailView = new ImageView(getActivity());
        mBtnPlay = inflater.inflate(R.layout.btn_play, mRoot, false);
        mErrorView = inflater.inflate(R.layout.video_error, mRoot, false);

        mBtnPlay.setId(R.id.btn_play);

        mBtnPlay.setOnClickListener(this);
        sImageLoader.setImageViewAndUrl(mThumbnailView, getVideo().getThumbnail()).load();

        // Add order sets the stacking: thumbnail at the bottom, play button above it, error view
        // on top and hidden below.
        mRoot.addView(mThumbnailView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRoot.addView(mBtnPlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRoot.addView(mErrorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mErrorView.setVisibility(View.GONE);
        // Honours a play() call that arrived before the views were created.
        if (mInitialPlaybackStart) {
            initializePlayback();
        }
        mInitialPlaybackStart = false;

        return mRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach so later listener calls never meet a host that cannot receive them.
        if (!(activity instanceof OnVideoFragmentStateChangeListener)) {
            throw new RuntimeException(activity + " needs to implement OnVideoFragmentStateChangeListener");
        }
        mListener = ((OnVideoFragmentStateChangeListener) activity);
    }

    @Override
    public void release() {
        if (mYouTubePlayer != null) {
            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }
        if (mPlayerView != null) {
            // Taking the player view out lets the next initializePlayback pass its indexOfChild
            // check and add it again.
            mRoot.removeView(mPlayerView);
        }
        if (mBtnPlay != null) {
            mBtnPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            // Shows a new dialog only if none is showing, so repeated failures do not stack
            // dialogs.
            if (mErrorDialog == null || !mErrorDialog.isShowing()) {
                mErrorDialog = result.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST);
                mErrorDialog.show();
            }
        } else {
            // Errors the user cannot fix are passed to the host instead of opening a dialog.
            mListener.onPlaybackError();
        }
        // On both paths the error view replaces the thumbnail and the player.
        mErrorView.setVisibility(View.VISIBLE);
        mThumbnailView.setVisibility(View.GONE);
        mPlayerView.setVisibility(View.GONE);
    }

    @Override
    public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
        player.setShowFullscreenButton(false);
        player.setPlaybackEventListener(mPlaybackEventListener);
        player.setPlayerStateChangeListener(mPlayerStateChangeListener);
        // When the SDK restored an earlier player state it keeps its own video and position, so
        // the video is loaded and started only on a fresh initialization.
        if (!wasRestored) {
            player.loadVideo(getVideo().getVideoId());
            player.play();
        }
        // Kept so release() can free the player later.
        mYouTubePlayer = player;
    }

    void initializePlayback(){
        // Guards against adding a view that already has a parent. Inserting at the play button's
        // index puts the player between thumbnail and button: children [thumbnail, button, error]
        // become [thumbnail, player, button, error].
        if( mRoot.indexOfChild(mPlayerView) < 0 ){
            mRoot.addView(mPlayerView, mRoot.indexOfChild(mBtnPlay));
        }
        // Results arrive in this fragment's onInitializationSuccess or onInitializationFailure.
        initialize(getString(R.string.youtube_api_key), VideoYoutubePlayerFragment.this);
        mBtnPlay.setVisibility(View.GONE);
        FlurryHelper.logEvent("Video started playing", new String[] { "Type", "Youtube", "Id", getVideo().getVideoId() });
    }

    /**
     * Hides the host's action bar while the video plays and shows it again on pause or stop.
     */
    private PlaybackEventListener mPlaybackEventListener = new PlaybackEventListener() {

        @Override
        public void onPlaying() {
            // Called when playback starts, either due to user action or call to play().
            mListener.setActionbarVisible(false);
        }

        @Override
        public void onPaused() {
            // Called when playback is paused, either due to user action or call to pause().
            mListener.setActionbarVisible(true);
        }

        @Override
        public void onStopped() {
            // Called when playback stops for a reason other than being paused.
            mListener.setActionbarVisible(true);
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            // Called when buffering starts or ends.
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
            // Called when a jump in playback position occurs, either
            // due to user scrubbing or call to seekRelativeMillis() or seekToMillis()
        }
    };

    /**
     * Of these player state callbacks, only video end and errors reach the host.
     */
    private PlayerStateChangeListener mPlayerStateChangeListener = new PlayerStateChangeListener() {

        @Override
        public void onLoading() {
            // Called when the player is loading a video
            // At this point, it's not ready to accept commands affecting playback such as play() or pause()
        }

        @Override
        public void onLoaded(String videoId) {
            // Called when a video is done loading.
            // Playback methods such as play(), pause() or seekToMillis(int) may be called after this callback.
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
            mListener.onPlaybackComplete();
        }

        @Override
        public void onError(ErrorReason reason) {
            mListener.onPlaybackError();
        }
    };

    @Override
    public void onClick(View view) {
        // Only the play button's id, set in onCreateView, starts playback here.
        switch (view.getId()) {
            case R.id.btn_play:
                initializePlayback();
                break;
        }

    }

    @Override
    public String getTitle() {
        Video v = getVideo();
        // Gives an empty title when no video is stored.
        return v == null ? "" : v.getTitle();
    }

    @Override
    public int getDrawableResource() {
        return R.drawable.ic_youtube;
    }

    @Override
    public void play() {
        // A null root means onCreateView has not run yet, so the start is deferred through
        // mInitialPlaybackStart.
        if (mRoot == null) {
            mInitialPlaybackStart = true;
        } else {
            initializePlayback();
        }
    }
}
