package com.renvato.app.fragment;

import static com.renvato.MainScreen.eventTitle;
import static com.renvato.MainScreen.openAtRegatta;
import static com.renvato.MainScreen.shown;
import static com.renvato.MainScreen.showsImage;
import static com.renvato.MainScreen.swipeEvent;
import static com.renvato.MainScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Video;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.activity.VideoActivity;
import com.renvato.app.activity.WebActivity;
import com.renvato.app.constants.Section;
import com.renvato.app.logic.Manager;
import com.renvato.app.widget.drawable.ArrowDrawable;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.host.Host;

/**
 * The FEED section: each event's stories, newest first, as a user reads them from the main screen.
 */
public class StoryFeedTest extends ServerTestSupport {

    @Test
    public void readsAnEventsStoriesAndOpensTheirVideoAndLink() throws Exception {
        Host host = new Host();
        NavActivity nav = openAtRegatta(host, Section.FEED);

        assertEquals("HARBOUR REGATTA", eventTitle(nav));
        assertEquals(Arrays.asList("Results page", "Start sequence", "Wind picks up"), texts(nav, R.id.txt_story_title));
        assertEquals(Arrays.asList("Sponsored"), texts(nav, R.id.txt_sponsor_label));
        // A video story shows its thumbnail with the play icon; a story with one image given as a
        // single string shows that image.
        final List<View> previews = shown(nav, R.id.img_video_preview_large);
        assertEquals(2, previews.size());
        host.runUntil(() -> showsImage(previews.get(0)) && showsImage(previews.get(1)), 5000);
        assertEquals(1, shown(nav, R.id.img_video_play_icon).size());

        // Text and link show once a story is expanded, and hide again when it collapses.
        assertTrue(texts(nav, R.id.txt_story_text).isEmpty());
        shown(nav, R.id.btn_expand).get(0).performClick();
        host.run(500);
        assertEquals(Arrays.asList("Provisional results as they come in."), texts(nav, R.id.txt_story_text));
        shown(nav, R.id.btn_collapse).get(0).performClick();
        host.run(500);
        assertTrue(texts(nav, R.id.txt_story_text).isEmpty());

        shown(nav, R.id.btn_expand).get(0).performClick();
        host.run(500);
        shown(nav, R.id.txt_read_more).get(0).performClick();
        host.run(500);
        assertTrue(host.top() instanceof WebActivity);
        assertEquals("http://localhost:8765/results/101", host.top().getIntent().getStringExtra("extra_url"));
        host.top().onBackPressed();
        host.run(500);

        previews.get(0).performClick();
        host.run(500);
        assertTrue(host.top() instanceof VideoActivity);
        assertEquals("dQw4w9WgXcQ", host.top().getIntent().<Video> getParcelableExtra("video").getVideoId());
    }

    @Test
    public void scrollingPastTheEndOfAListMovesToTheNextEvent() throws Exception {
        Host host = new Host();
        NavActivity nav = openAtRegatta(host, Section.FEED);

        // The list scrolls to its last story first, then the next event's stories come.
        swipeEvent(host, nav, true);
        assertTrue(texts(nav, R.id.txt_story_title).contains("Crews on the water"));
        assertEquals("HARBOUR REGATTA", eventTitle(nav));
        for (int i = 0; i < 3 && !texts(nav, R.id.txt_story_title).contains("First leg"); i++) {
            swipeEvent(host, nav, true);
        }
        assertEquals(Arrays.asList("First leg"), texts(nav, R.id.txt_story_title));
        assertEquals("TRAIL RUNNING RELAY", eventTitle(nav));

        // A page kept for an index the event list no longer reaches shows its empty text.
        FeedFragment page = FeedFragment.newInstance(Manager.getEventsManager().size());
        nav.getSupportFragmentManager().beginTransaction().add(page, null).commit();
        nav.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, ((ViewGroup) page.getView()).getChildAt(0).getVisibility());
    }

    /** The arrow at a list's end, once it has pulsed its repeats, pulses again when started again. */
    @Test
    public void anArrowThatRanItsRepeatsPulsesAgainWhenStartedAgain() {
        ArrowDrawable arrow = new ArrowDrawable(30, 0, 300, 1, .25f, 0f, 2, Color.WHITE);
        arrow.setBounds(0, 0, 30, 30);
        arrow.startAnimation();
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        Bitmap resting = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        arrow.draw(new Canvas(resting));

        arrow.startAnimation();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Bitmap pulsing = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        arrow.draw(new Canvas(pulsing));
        assertFalse(resting.sameAs(pulsing));
    }
}
