package com.renvato.app.fragment;

import static com.renvato.MainScreen.eventTitle;
import static com.renvato.MainScreen.openAtRegatta;
import static com.renvato.MainScreen.shown;
import static com.renvato.MainScreen.showsImage;
import static com.renvato.MainScreen.swipe;
import static com.renvato.MainScreen.swipeToSection;
import static com.renvato.MainScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Video;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.activity.VideoActivity;
import com.renvato.app.adapter.VideoAdapter;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.video.VideoYoutubePlayerFragment;
import com.renvato.app.logic.Manager;

import java.util.List;

import org.junit.Test;

import stubs.host.Host;

/**
 * The VIDEOS section: each event's videos, and a tap opening the player at that video.
 */
public class VideosTest extends ServerTestSupport {

    @Test
    public void listsAnEventsVideosAndPlaysTheTappedOne() throws Exception {
        Host host = new Host();
        NavActivity nav = openAtRegatta(host, Section.VIDEOS);

        assertEquals("HARBOUR REGATTA", eventTitle(nav));
        final List<View> previews = shown(nav, R.id.img_video_preview_large);
        assertEquals(2, previews.size());
        assertTrue(texts(nav, R.id.txt_title).contains("REGATTA PREVIEW"));
        // A Brightcove video without urls shows the thumbnail its Brightcove look-up names (the
        // orange clip_thumb.png), another video its own thumbnail.
        host.runUntil(() -> showsImage(previews.get(0)) && showsImage(previews.get(1)), 5000);
        assertEquals(Color.rgb(0xff, 0x88, 0x00), ((BitmapDrawable) ((ImageView) previews.get(0)).getDrawable()).getBitmap().getPixel(0, 0));
        // A row still waiting for that look-up and bound again to a video without a thumbnail stays empty.
        int index = Manager.getActionManager().getCurrentIndex();
        VideoAdapter adapter = new VideoAdapter(nav, index);
        adapter.add(Manager.getEventsManager().getEventByIndex(index).getVideos().get(0));
        adapter.add(new Video());
        View rebound = adapter.getView(1, adapter.getView(0, null, null), null).findViewById(R.id.img_video_preview_large);
        host.run(1000);
        assertFalse(showsImage(rebound));

        previews.get(1).performClick();
        host.run(500);
        assertTrue(host.top() instanceof VideoActivity);
        // The player hides its title bar while it plays.
        assertEquals("Crew interviews", ((TextView) host.top().findViewById(R.id.txt_title)).getText().toString());
        Fragment player = ((VideoActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("dQw4w9WgXcQ", ((VideoYoutubePlayerFragment) player).getVideo().getVideoId());
        assertEquals(4, host.top().getIntent().getParcelableArrayListExtra("video_list").size());
    }

    /** A swipe that starts on the only video of a list that fits on screen pages, and plays nothing. */
    @Test
    public void swipingFromTheVideoOfAShortListMovesToTheNextEvent() throws Exception {
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);
        swipeToSection(host, nav, Section.VIDEOS.ordinal());
        assertEquals("KITE SURF OPEN", eventTitle(nav));
        int[] at = new int[2];
        View preview = shown(nav, R.id.img_video_preview_large).get(0);
        preview.getLocationInWindow(at);
        swipe(host, nav, 160, at[1] + preview.getHeight() - 10, 160, 10);

        assertEquals("ALPINE SKI SPRINT", eventTitle(nav));
        assertTrue(host.top() instanceof NavActivity);
    }
}
