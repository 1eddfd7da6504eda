/*
 * Checks the live story list in the broadcast screens. Each test appends stories to an event's
 * live_stories array and posts that array to the stub server, keeping the answer to post back in a
 * finally block. The first test opens event 103 and waits for the poll to bring the new stories.
 * Only a story whose video position the event time has passed is listed. The second opens event
 * 105's broadcast and checks that a story's time seeks the video, that read more opens the web
 * page, and that its preview starts the player.
 */
package com.renvato.app.fragment;

import static com.renvato.app.activity.BroadcastScreens.rows;
import static com.renvato.app.activity.BroadcastScreens.tabList;
import static com.renvato.app.activity.BroadcastScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Story;
import com.renvato.api.model.Video;
import com.renvato.app.activity.BaseBroadcastActivity;
import com.renvato.app.activity.BroadcastScreens;
import com.renvato.app.activity.VideoActivity;
import com.renvato.app.activity.WebActivity;
import com.renvato.app.activity.listener.BroadcastListener;
import com.renvato.app.widget.video.player.PlayVideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.host.Host;
import stubs.server.StubServer;

public class LiveStoryFragmentTest extends ServerTestSupport {

    /**
     * One shared Jackson mapper builds the JSON bodies posted to the stub server.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void theLiveStoryShowsTheStoriesTheEventTimeHasPassedThenTheNewerOnesThePollBrings() throws Exception {
        Host host = new Host();
        // Opens event 103 from the main screen; at first its list holds only the story titled
        // Ridge.
        BaseBroadcastActivity screen = BroadcastScreens.open(host, startToMainScreen(host), 103);
        assertEquals(List.of("Ridge"), titles(screen));

        // The editors publish two stories: one at a moment the event has passed, one an hour ahead.
        long eventSeconds = ((BroadcastListener) screen).getTimeProvider().getTime() / 1000;
        ArrayNode stories = (ArrayNode) BroadcastScreens.event(103).get("live_stories");
        story(stories, 2101, "Summit", eventSeconds - 5);
        story(stories, 2102, "Finish line", eventSeconds + 3600);
        // Only the live_stories field is posted, and the server's answer is kept for the finally
        // block.
        String before = post("stub/event/103", MAPPER.createObjectNode().set("live_stories", stories).toString());
        try {
            host.runUntil(() -> titles(screen).size() > 1, 20000);
            // After a second story appears, 15000 ms more of polling gives the story an hour ahead
            // a chance to appear; the list must still lack it.
            host.run(15000);
            assertEquals(List.of("Summit", "Ridge"), titles(screen));
        } finally {
            post("stub/event/103", before);
        }
    }

    @Test
    public void aReplayStoryTimeSeeksTheVideoReadMoreOpensThePageAndItsVideoPlays() throws Exception {
        Host host = new Host();
        ArrayNode stories = (ArrayNode) BroadcastScreens.event(105).get("live_stories");
        // The story sits 2 seconds into the replay and has an external link and one Brightcove
        // video with an empty video_urls array.
        story(stories, 2103, "Drop in", 2).put("external_link", "http://localhost:8765/results/105").putObject("videos")
                .put("video_id", "4012345678004").put("video_subtype", "brightcove").put("title", "Drop in").put("length", 60)
                .put("sponsor", false).put("thumbnail", "http://localhost:8765/images/thumb.png").putArray("video_urls");
        String before = post("stub/event/105", MAPPER.createObjectNode().set("live_stories", stories).toString());
        try {
            BaseBroadcastActivity screen = BroadcastScreens.openBroadcast(host, startToMainScreen(host), 105);
            PlayVideoView video = Host.find(screen.getWindow().getDecorView(), PlayVideoView.class, new ArrayList<PlayVideoView>()).get(0);
            // Waiting until the video is past 4000 ms means that a seek to the 2-second story is
            // seen as a move backwards.
            host.runUntil(() -> video.getCurrentPosition() > 4000, 10000);
            assertEquals(List.of("Drop in"), titles(screen));

            // The story's position of 2 seconds is shown as "00:02", and tapping that text seeks
            // the video.
            withText(tabList(screen, LiveStoryFragment.class), "00:02").performClick();
            host.run(100);
            assertTrue(String.valueOf(video.getCurrentPosition()), video.getCurrentPosition() >= 2500 && video.getCurrentPosition() < 3000);

            // The story must be expanded before "Read more" can be found in the list.
            tabList(screen, LiveStoryFragment.class).findViewById(R.id.btn_expand).performClick();
            withText(tabList(screen, LiveStoryFragment.class), "Read more").performClick();
            host.run(100);
            assertTrue(host.top() instanceof WebActivity);
            assertEquals("http://localhost:8765/results/105", host.top().getIntent().getStringExtra("extra_url"));
            host.top().finish();
            host.run(500);

            // The large preview opens VideoActivity with the story's video as the "video" extra.
            tabList(screen, LiveStoryFragment.class).findViewById(R.id.img_video_preview_large).performClick();
            host.run(100);
            assertTrue(host.top() instanceof VideoActivity);
            assertEquals("4012345678004", ((Video) host.top().getIntent().getParcelableExtra("video")).getVideoId());
        } finally {
            post("stub/event/105", before);
        }
    }

    /**
     * Adds the story to the given array and returns it, so callers can add fields. created_at is
     * the stub server's current time in seconds, and images starts as an empty array.
     */
    private static ObjectNode story(ArrayNode stories, int id, String title, long positionSeconds) {
        ObjectNode story = stories.addObject().put("story_id", id).put("title", title).put("description", title + ".")
                .put("created_at", StubServer.now() / 1000).put("video_position_timestamp", positionSeconds);
        story.putArray("images");
        return story;
    }

    /** The titles of the stories in the live story list, top to bottom. */
    private static List<String> titles(FragmentActivity screen) {
        // rows reads the Story bound to each row of the LiveStoryFragment list and maps it to its
        // title.
        return rows(screen, LiveStoryFragment.class, Story.class, Story::getTitle);
    }
}
