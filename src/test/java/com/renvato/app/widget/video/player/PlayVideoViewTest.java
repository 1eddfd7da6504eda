/*
 * Plays a clip through PlayVideoView on Robolectric's ShadowMediaPlayer, which setUp tells that
 * the clip lasts 10000 ms and takes 500 ms to prepare. The run helper advances the main looper so
 * that preparation, playback time, seeking and completion happen. Every state the view reports
 * goes into mStates, and each completion callback goes into mCalls. The single test then checks
 * the full state sequence, position, duration and completion count after each step.
 */
package com.renvato.app.widget.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.renvato.app.widget.video.player.listener.OnPlayerStateChangeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoViewTest {

    /**
     * The address is only a data-source key registered with the shadow player in setUp.
     */
    private static final String CLIP = "http://localhost:8765/clip.mp4";

    private PlayVideoView mView;
    private final List<Integer> mStates = new ArrayList<Integer>();
    private final List<String> mCalls = new ArrayList<String>();

    @Before
    public void setUp() {
        // The key is registered again before each test, with a 10000 ms duration and a 500 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(10000, 500));
        mView = new PlayVideoView(RuntimeEnvironment.getApplication());
        mView.setOnPlayerStateChangeListener(new OnPlayerStateChangeListener() {
            @Override
            public void onVideoViewStateChanged(int oldState, int newState) {
                mStates.add(newState);
            }
        });
        mView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mCalls.add("completed");
            }
        });
    }

    @Test
    public void preparesPlaysPausesSeeksAndCompletes() {
        mView.setVideoURI(Uri.parse(CLIP));
        // start() before the player is ready plays it once it is.
        mView.start();
        assertTrue(mView.isPreparing());
        assertFalse(mView.isPlaying());

        // 600 ms passes the 500 ms preparation delay, so preparation finishes and the queued start
        // plays, giving states 1, 2 and 3.
        run(600);
        assertEquals(Arrays.asList(1, 2, 3), mStates);
        assertTrue(mView.isPlaying());
        assertTrue(mView.hasVideoAttached());
        assertEquals(10000, mView.getDuration());

        run(1000);
        // After a second of play the view pauses and reports state 4. The position must not change
        // while another second passes.
        mView.pause();
        assertEquals(4, mView.getState());
        int paused = mView.getCurrentPosition();
        run(1000);
        assertEquals(paused, mView.getCurrentPosition());

        // Seeking to 8000 while paused takes effect within the 100 ms that follow.
        mView.seekTo(8000);
        run(100);
        assertEquals(8000, mView.getCurrentPosition());
        mView.start();
        // From 8000, 2500 ms passes the 10000 ms end, so state 5 follows the resumed state 3 and
        // the completion listener fires exactly once.
        run(2500);
        assertEquals(Arrays.asList(1, 2, 3, 4, 3, 5), mStates);
        assertEquals(Arrays.asList("completed"), mCalls);

        mView.stopPlayback();
        // stopPlayback returns the view to state 0 and detaches the video.
        assertEquals(0, mView.getState());
        assertFalse(mView.hasVideoAttached());
    }

    /**
     * Advances the main looper's clock, running every message that falls due within the given
     * time.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
