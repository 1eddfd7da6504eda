package com.renvato.app.activity;

import static com.renvato.app.activity.BroadcastScreens.alertTitle;
import static com.renvato.app.activity.BroadcastScreens.assertClock;
import static com.renvato.app.activity.BroadcastScreens.clock;
import static com.renvato.app.activity.BroadcastScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvato.MainScreen;
import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.util.ServerClock;
import com.renvato.app.widget.drawable.RotatingBitmapDrawable;
import com.renvato.app.widget.video.player.BroadcastPlayerBase;
import com.renvato.app.widget.video.player.PlayVideoView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.host.Host;

public class BroadcastActivityTest extends ServerTestSupport {

    @Test
    public void aLiveStreamPlaysInEventTimeAndClosesItselfAtItsEnd() throws Exception {
        Host host = new Host();
        BroadcastActivity screen = (BroadcastActivity) BroadcastScreens.openBroadcast(host, startToMainScreen(host), 101);
        PlayVideoView video = video(screen);
        host.runUntil(video::isPlaying, 5000);

        // The look-up's rendition for this 320 px wide screen: 360 lines, under 2 Mbit/s.
        assertEquals("http://localhost:8765/video/4012345678001_360.mp4", video.getVideoUri().toString());
        View header = screen.findViewById(R.id.header);
        assertEquals(View.GONE, header.getVisibility());

        // A show while the player shows keeps its sound and its height.
        BroadcastPlayerBase player = (BroadcastPlayerBase) screen.findViewById(R.id.player);
        player.setVolume(.5f);
        float volume = player.getVolume();
        int height = player.getHeight();
        player.show();
        host.run(1000);
        assertEquals(volume, player.getVolume(), 0f);
        assertEquals(height, player.getHeight());

        // Turned to landscape, the video fills the screen over a black cover that hides the rest.
        host.rotate("land");
        host.run(500);
        View cover = screen.findViewById(R.id.cover_black);
        ViewGroup root = (ViewGroup) cover.getParent();
        View playerFrame = screen.findViewById(R.id.player);
        while (playerFrame.getParent() != root) {
            playerFrame = (View) playerFrame.getParent();
        }
        assertTrue(cover.isShown() && video.isShown());
        assertTrue(root.indexOfChild(cover) < root.indexOfChild(playerFrame));
        host.rotate("port");
        host.run(500);

        // The toggle collapses the player: the header shows the clock, in event time, and it runs.
        screen.findViewById(R.id.btn_toggle_video).performClick();
        host.run(1000);
        assertTrue(player.isHidden());
        // Its arrow turned down; drawing it leaves the canvas unturned, and turned up and at once
        // down again it ends down.
        RotatingBitmapDrawable arrow = (RotatingBitmapDrawable) ((ImageView) screen.findViewById(R.id.btn_toggle_video)).getDrawable();
        Bitmap down = Bitmap.createBitmap(arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(down);
        arrow.draw(canvas);
        assertTrue(canvas.getMatrix().isIdentity());
        arrow.rotate(0);
        arrow.rotate(180);
        host.run(1000);
        Bitmap again = Bitmap.createBitmap(down.getWidth(), down.getHeight(), Bitmap.Config.ARGB_8888);
        arrow.draw(new Canvas(again));
        assertTrue(down.sameAs(again));
        assertEquals(View.VISIBLE, header.getVisibility());
        String shown = clock(header);
        assertClock(shown, screen.getTimeProvider().getTime());
        assertTrue(shown, screen.getTimeProvider().getTime() > 20 * 60 * 1000);
        host.runUntil(() -> !clock(header).equals(shown), 60000);
        assertClock(clock(header), screen.getTimeProvider().getTime());

        // Restored, the player shows again and the header hides after a while.
        screen.findViewById(R.id.btn_toggle_video).performClick();
        host.run(1000);
        assertFalse(player.isHidden());
        assertEquals(View.VISIBLE, header.getVisibility());
        host.run(3000);
        assertEquals(View.GONE, header.getVisibility());

        // At the live end the broadcast stops and the screen closes with the finished dialog.
        ShadowSystemClock.advanceBy(Duration.ofMillis(
                screen.mEvent.getLiveEndDate().getTime() - ServerClock.currentTimeMillis()));
        // The close was timed on the wall clock at resume, which ran on while the app's clock
        // stood still; on a busy machine it comes a few seconds of app time later.
        host.runUntil(() -> alertTitle(screen) != null, 30000);
        assertEquals("Broadcast finished", alertTitle(screen));
        assertFalse(video.isPlaying());
        withText(BroadcastScreens.alert(screen).getView(), "Close").performClick();
        host.run(500);
        assertTrue(host.top() instanceof NavActivity);
    }

    @Test
    public void aReplayRunsInPlayerTimeAndRetryPlaysAgainAfterAPlaybackError() throws Exception {
        Host host = new Host();
        boolean[] failing = { true };
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = BroadcastScreens.broadcastMedia();
            if (failing[0]) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            }
            return info;
        });
        BroadcastActivity screen = (BroadcastActivity) BroadcastScreens.open(host, startToMainScreen(host), 105);
        host.runUntil(() -> alertTitle(screen) != null, 5000);
        assertEquals("Connection error", alertTitle(screen));
        // Comments can be added only while it plays.
        assertNull(withText(screen.getWindow().getDecorView(), "Add a comment"));

        failing[0] = false;
        withText(BroadcastScreens.alert(screen).getView(), "Retry").performClick();
        host.runUntil(() -> video(screen).isPlaying(), 5000);
        assertNull(alertTitle(screen));
        assertNotNull(withText(screen.getWindow().getDecorView(), "Add a comment"));
        assertEquals("http://localhost:8765/video/4012345678003_360.mp4", video(screen).getVideoUri().toString());

        // A tap on the player pauses the replay, and one on the PLAY button shown then resumes it.
        host.run(3000);
        MainScreen.tapMiddle(host, screen, screen.findViewById(R.id.player));
        host.run(500);
        View play = screen.findViewById(R.id.btn_play);
        assertFalse(video(screen).isPlaying());
        assertTrue(play.isShown());
        MainScreen.tapMiddle(host, screen, play);
        host.run(500);
        assertTrue(video(screen).isPlaying());

        screen.findViewById(R.id.btn_toggle_video).performClick();
        host.run(1000);
        assertClock(clock(screen.findViewById(R.id.header)), video(screen).getCurrentPosition());
        assertTrue(video(screen).getCurrentPosition() > 3000);
    }

    private static PlayVideoView video(BroadcastActivity screen) {
        return Host.find(screen.getWindow().getDecorView(), PlayVideoView.class, new ArrayList<PlayVideoView>()).get(0);
    }
}
