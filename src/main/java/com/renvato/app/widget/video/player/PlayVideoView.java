/*
 * Shows video at a fixed aspect ratio tied to the measured width. It keeps the URI it was given
 * and a volume that is applied to the media player. startAndPause() starts playback muted and
 * polls until the player is ready, then pauses it at the saved volume. start(), suspend() and
 * stopPlayback() clear the poll token, so a pending poll ends without pausing.
 */
package com.renvato.app.widget.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.renvato.app.widget.video.player.internal.BaseVideoView;

import java.util.Map;

public class PlayVideoView extends BaseVideoView {

    /**
     * Upper limit on how long the startAndPause() poll keeps retrying.
     */
    private static final long AWAIT_READY_TIMEOUT_MILLIS = 10000l;
    /**
     * Gap between checks of whether the player has become ready.
     */
    private static final long AWAIT_READY_DELAY = 25l;
    private static final float DEFAULT_ASPECT_RATIO = 1.7777778f;

    /* This value is set back to null when:
     * - start() is called
     * - suspend() is called
     * - stopPlayback() is called
     * - the player has been paused once ready
     */
    private Handler mAwaitPauseHandler = null;
    private Uri mVideoUri;
    private float mVolume;

    public PlayVideoView(Context context) {
        super(context);
        mVolume = 1f;
        mVideoUri = null;
        init();
    }

    public PlayVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVolume = 1f;
        mVideoUri = null;
        init();
    }

    public PlayVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mVolume = 1f;
        mVideoUri = null;
        init();
    }

    private void init() {
        // nothing to do here
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height ignores the height spec and follows the width. For example, width 1280 gives
        // round(1280 / 1.7777778) = 720.
        int height = Math.round(width / DEFAULT_ASPECT_RATIO);
        setMeasuredDimension(width, height);
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }

    public void setVideoURI(Uri uri) {
        // Stored so getVideoUri() can report the source later.
        mVideoUri = uri;
        super.setVideoURI(uri);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        mVideoUri = uri;
        super.setVideoURI(uri, headers);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setVolume(float volume) {
        // Stored even with no player yet, so the startAndPause() poll later restores this value.
        mVolume = volume;
        MediaPlayer mediaPlayer = mMediaPlayer;
        if(mediaPlayer != null) {
            mediaPlayer.setVolume(mVolume, mVolume);
        }
    }

    public void startAndPause() {
        MediaPlayer mediaPlayer = mMediaPlayer;
        if(mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.start();

            final long startAndPauseTime = SystemClock.elapsedRealtime();

            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    MediaPlayer existingPlayer = mMediaPlayer;
                    // Once this many milliseconds have passed, the poll stops sending messages.
                    boolean givenUp = SystemClock.elapsedRealtime() - startAndPauseTime >= AWAIT_READY_TIMEOUT_MILLIS;

                    // A null mAwaitPauseHandler means start(), suspend() or stopPlayback() ran
                    // meanwhile, so the poll stops.
                    if(existingPlayer != null && !givenUp && mAwaitPauseHandler != null) {

                        if(isInPlaybackState()) {
                            existingPlayer.setVolume(mVolume, mVolume);
                            pause();
                            mAwaitPauseHandler = null;
                        } else {
                            sendEmptyMessageDelayed(0, AWAIT_READY_DELAY);
                        }
                    }
                }
            };
            // This Handler is bound to the calling thread's looper, so the first message runs only
            // after this method returns and sees the field set.
            handler.sendEmptyMessage(0);

            mAwaitPauseHandler = handler;
        }
    }

    @Override
    public void start() {
        mAwaitPauseHandler = null;
        super.start();
    }

    @Override
    public void suspend() {
        mAwaitPauseHandler = null;
        super.suspend();
    }

    @Override
    public void stopPlayback() {
        mAwaitPauseHandler = null;
        super.stopPlayback();
    }

    public boolean isPreparing() {
        return getState() == STATE_PREPARING;
    }
}
