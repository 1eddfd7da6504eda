package com.renvato.app.fragment.base;

import static com.renvato.MainScreen.findButton;
import static com.renvato.MainScreen.screenText;
import static com.renvato.MainScreen.tapEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ProgressBar;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Event;
import com.renvato.app.activity.BroadcastActivity;
import com.renvato.app.activity.DVBSecondScreenActivity;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.ServerClock;
import com.renvato.app.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.server.StubServer;

public class BaseEventLogicFragmentTest extends ServerTestSupport {

    @Test
    public void openingAnEventGoesByItsState() throws Exception {
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);

        // Between broadcast and replay nothing opens; the card tells the replay comes soon.
        tapEvent(host, nav, 104);
        host.run(500);
        assertSame(nav, host.top());
        List<String> drawn = new ArrayList<>();
        View card = nav.findViewById(R.id.img_background);
        card.draw(new Canvas(Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertTrue(drawn.toString(), drawn.containsAll(List.of("AVAILABLE", "ON DEMAND", "SOON")));

        // The playable states open their screen after a refresh behind the loader.
        assertOpens(host, nav, 105, BroadcastActivity.class);
        assertOpens(host, nav, 103, DVBSecondScreenActivity.class);
        // The webcast opens its stream without the choice.
        assertOpens(host, nav, 101, BroadcastActivity.class);

        // An event starting within promote_event_at counts down to its start on the server's clock.
        tapEvent(host, nav, 102);
        host.run(500);
        assertTrue(screenText(), screenText().startsWith("Kite Surf Open Event starts in"));
        long left = Manager.getEventsManager().getEventById(102).getLiveDate().getTime() - ServerClock.currentTimeMillis();
        assertEquals(left, countdownMillis(), 2000);
    }

    @Test
    public void aMovedEventIsToldThenCountsDownAndIsOffered() throws Exception {
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);

        // The server has moved the replay of 105 to a live broadcast starting in a few seconds.
        long start = StubServer.now() / 1000 + 8;
        String previous = post("stub/event/105", "{\"live_date\": " + start + ", \"live_end_date\": " + (start + 3600)
                + ", \"vod_date\": " + (start + 7200) + "}");
        try {
            // The refresh finds the new state and tells the new start.
            Date startDate = new Date(start * 1000);
            tapEvent(host, nav, 105);
            host.run(1000);
            assertSame(nav, host.top());
            assertEquals("Event time changed The event now starts " + Util.formatEventShortDate(startDate) + " at "
                    + Util.formatEventTime(startDate) + ". Close", screenText());
            findButton(R.id.btn_dismiss).performClick();
            host.run(500);

            // Now within promote_event_at, it counts down to the start on the server's clock.
            tapEvent(host, nav, 105);
            host.run(500);
            assertTrue(screenText(), screenText().startsWith("Skate Park Jam Event starts in"));
            long shown = countdownMillis();
            assertEquals(start * 1000 - ServerClock.currentTimeMillis(), shown, 2000);
            assertTrue(shown > 0);

            // At zero it is refreshed and, live with video and not the webcast, offered.
            host.runUntil(() -> screenText().contains("The event is live."), 200000);
            assertTrue(screenText(), screenText().startsWith("Skate Park Jam The event is live."));
            findButton(R.id.btn_live_stream).performClick();
            host.run(1000);
            assertEquals(BroadcastActivity.class, host.top().getClass());
            assertEquals(105, ((Event) host.top().getIntent().getParcelableExtra("event")).getEventId());
            host.top().finish();
            host.run(1000);

            // Its card offers the same choice.
            tapEvent(host, nav, 105);
            host.run(1000);
            findButton(R.id.btn_live_second_screen).performClick();
            host.run(1000);
            assertEquals(DVBSecondScreenActivity.class, host.top().getClass());
            assertEquals(105, ((Event) host.top().getIntent().getParcelableExtra("event")).getEventId());
        } finally {
            post("stub/event/105", previous);
        }
    }

    /**
     * Turned while the refresh behind the loader runs, the main screen is made anew (as the system
     * does, recreating it); the refresh's answer opens nothing from the screen that was left.
     */
    @Test
    public void aScreenTurnedWhileTheEventRefreshesOpensNothing() throws Exception {
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);
        tapEvent(host, nav, 105);
        nav.recreate();
        host.run(1000);
        assertEquals(NavActivity.class, host.top().getClass());
        assertNotSame(nav, host.top());
    }

    /**
     * The time the countdown dialog shows (minutes and seconds), in milliseconds.
     */
    private static long countdownMillis() {
        String[] shown = screenText().replaceAll(".*Event starts in ([0-9 :]+) Cancel.*", "$1").replace(" ", "").split(":");
        return (Long.parseLong(shown[0]) * 60 + Long.parseLong(shown[1])) * 1000;
    }

    private static void assertOpens(Host host, NavActivity nav, int eventId, Class<? extends Activity> screen) throws Exception {
        int loaders = loaders().size();
        tapEvent(host, nav, eventId);
        host.runUntil(() -> host.top() != nav, 5000);
        assertEquals(screen, host.top().getClass());
        assertEquals(eventId, ((Event) host.top().getIntent().getParcelableExtra("event")).getEventId());
        assertEquals(loaders + 1, loaders().size());
        host.top().finish();
        host.run(1000);
        assertSame(nav, host.top());
        for (Dialog loader : loaders()) {
            assertFalse(loader.isShowing());
        }
    }

    /**
     * The loader dialogs shown so far.
     */
    private static Set<Dialog> loaders() {
        Set<Dialog> loaders = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!Host.find(dialog.getWindow().getDecorView(), ProgressBar.class, new ArrayList<ProgressBar>()).isEmpty()) {
                loaders.add(dialog);
            }
        }
        return loaders;
    }
}
