/*
 * Plays videos through VideoActivity, launched either from the videos section or with intents that
 * carry one "video", or a "video_list" with a start position in "video_id". Helpers find the
 * fragment in the container, the title text and the first PlayVideoView under the window's decor
 * view. Host.run and runUntil advance time so that clips complete and the next one in the list
 * starts.
 */
package com.renvato.app.activity;

import static com.renvato.MainScreen.openAtRegatta;
import static com.renvato.MainScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Video;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.video.VideoBrightcovePlayerFragment;
import com.renvato.app.fragment.video.VideoVimeoPlayerFragment;
import com.renvato.app.fragment.video.VideoYoutubePlayerFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Device;
import com.renvato.app.widget.HTML5WebView;
import com.renvato.app.widget.video.player.PlayVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;

/**
 * The player: each video in the fragment for its subtype, a list played on, and playback errors.
 */
public class VideoActivityTest extends ServerTestSupport {

    @Test
    public void playsAListFromTheTappedVideoOn() throws Exception {
        Host host = new Host();
        // Opens the main screen at the regatta on the videos section and taps the first large
        // preview shown.
        NavActivity nav = openAtRegatta(host, Section.VIDEOS);
        shown(nav, R.id.img_video_preview_large).get(0).performClick();
        host.run(500);

        // A Brightcove video without urls plays the rendition its look-up gives for this screen.
        final VideoActivity player = (VideoActivity) host.top();
        // The Brightcove URI is set only after the look-up answers, so the test waits up to 5000
        // ms for it.
        host.runUntil(() -> videoView(player).getVideoUri() != null, 5000);
        assertTrue(playing(player) instanceof VideoBrightcovePlayerFragment);
        assertEquals("Regatta preview", title(player));
        assertEquals("http://localhost:8765/video/4012345678004_360.mp4", videoView(player).getVideoUri().toString());

        // When it completes, the next video of the list plays, YouTube's in the player.
        host.run(Host.CLIP_MILLIS);
        assertTrue(playing(player) instanceof VideoYoutubePlayerFragment);
        assertEquals("Crew interviews", title(player));
        // While YouTube's player shows, the header is hidden.
        assertFalse(player.findViewById(R.id.header).isShown());
    }

    @Test
    public void playsTheBrightcoveUrlForThisDevicesQualityThenVimeosEmbedPageWithTheBarShown() throws Exception {
        Host host = new Host();
        startToMainScreen(host);
        // Two of the Harbour Regatta's videos, as the videos section opens them: a Brightcove clip, then Vimeo's.
        ArrayList<Video> videos = (ArrayList<Video>) Manager.getEventsManager().getEventById(101).getVideos();
        // A new list with index 3 first and index 2 second, started at position 0, so the
        // Brightcove clip plays first and Vimeo's follows it.
        VideoActivity player = play(host, new ArrayList<Video>(List.of(videos.get(3), videos.get(2))), 0);
        assertEquals("Last year's final", title(player));
        // A screen under 500 pixels wide, not on Wi-Fi.
        assertEquals("http://localhost:8765/video/clip-101_216.mp4", videoView(player).getVideoUri().toString());
        // The header may only be checked as hidden once playback has begun.
        host.runUntil(() -> videoView(player).isPlaying(), 5000);
        assertFalse(player.findViewById(R.id.header).isShown());

        // Another screen over it stops the video; back, it plays on from where it stopped.
        host.run(500);
        // The position is recorded after 500 ms of play so that resuming can be compared with it.
        int at = videoView(player).getCurrentPosition();
        // Launching WebActivity on top pauses the player, which is checked before that screen is
        // finished.
        host.launch(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("extra_url", ""));
        assertFalse(videoView(player).isPlaying());
        host.top().finish();
        host.runUntil(() -> videoView(player).isPlaying(), 5000);
        host.run(100);
        // After 100 ms more of play, the position is at least the recorded one, so playback did
        // not restart from zero.
        assertTrue(videoView(player).getCurrentPosition() >= at);

        // The Brightcove player hid the bar while it played; Vimeo's page shows it again.
        host.run(Host.CLIP_MILLIS);
        assertEquals("Harbour from above", title(player));
        // Host.find collects every HTML5WebView under the decor view into the given list; the
        // first is the Vimeo page.
        HTML5WebView web = Host.find(player.getWindow().getDecorView(), HTML5WebView.class, new ArrayList<HTML5WebView>()).get(0);
        assertTrue(web.isShown());
        assertTrue(shadowOf(web).getLastLoadData().data.contains("localhost:8765/vimeo/video/76979871"));
        // Asked to play again while it shows, it keeps showing the one page.
        ((VideoVimeoPlayerFragment) playing(player)).play();
        assertTrue(web.isShown());
        assertTrue(player.findViewById(R.id.header).isShown());
    }

    @Test
    public void aVideoThatCannotBeFoundShowsThePlaybackError() throws Exception {
        Host host = new Host();
        Video video = new Video();
        // This ID is not on the stub server, so the Brightcove look-up fails and the error dialog
        // appears.
        video.setVideoId("4012345678999");
        video.setVideoSubtype("brightcove");
        video.setTitle("Gone");
        host.launch(new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("video", video));
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_playback_error_description),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_description)).getText().toString());
    }

    @Test
    public void onADeviceWithoutWifiTheBrightcoveClipPlaysItsSmallerSize() throws Exception {
        // Removing the Wi-Fi network info makes the device look as if it is not on Wi-Fi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Clears the static mDevice field of Device before launch, so no instance from an earlier
        // test is reused.
        ReflectionHelpers.setStaticField(Device.class, "mDevice", null);
        Video video = new Video();
        video.setVideoId("clip-101");
        video.setVideoSubtype("brightcove");
        // Two sizes are offered, and the smaller, 384x216, one is expected on this device.
        video.setVideoUrls(Map.of("512x288", "http://localhost:8765/video/clip-101_288.mp4",
                "384x216", "http://localhost:8765/video/clip-101_216.mp4"));
        Host host = new Host();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("video", video));
        host.run(500);

        assertEquals("http://localhost:8765/video/clip-101_216.mp4", videoView(host.top()).getVideoUri().toString());
    }

    /**
     * Launches the player at the given list position and returns whatever activity is on top after
     * 500 ms.
     */
    private static VideoActivity play(Host host, ArrayList<Video> videos, int position) throws Exception {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("video_id", position).putParcelableArrayListExtra("video_list", videos));
        host.run(500);
        return (VideoActivity) host.top();
    }

    /**
     * The fragment in R.id.container is the player for the current video's subtype.
     */
    private static Fragment playing(VideoActivity player) {
        return player.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String title(Activity player) {
        return ((TextView) player.findViewById(R.id.txt_title)).getText().toString();
    }

    /**
     * Throws if the window holds no PlayVideoView, since the helper takes the list's first
     * element.
     */
    private static PlayVideoView videoView(Activity player) {
        return Host.find(player.getWindow().getDecorView(), PlayVideoView.class, new ArrayList<PlayVideoView>()).get(0);
    }
}
