/*
 * Opens event 103 from the main screen and checks the second-screen activity that follows it
 * without video. The checks are the event's title, the live story and the comments, with no
 * PlayVideoView anywhere under the window. It then reads the clock against the activity's time
 * provider and waits for it to tick. Last, it moves the system clock to the event's live end and
 * expects the finished dialog, whose Close button returns to NavActivity.
 */
package com.renvato.app.activity;

import static com.renvato.app.activity.BroadcastScreens.alertTitle;
import static com.renvato.app.activity.BroadcastScreens.assertClock;
import static com.renvato.app.activity.BroadcastScreens.clock;
import static com.renvato.app.activity.BroadcastScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvato.ServerTestSupport;
import com.renvato.app.util.ServerClock;
import com.renvato.app.widget.video.player.PlayVideoView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.host.Host;

public class DVBSecondScreenActivityTest extends ServerTestSupport {

    @Test
    public void aTvBroadcastIsFollowedWithoutVideoAndTheScreenClosesAtItsEnd() throws Exception {
        Host host = new Host();
        DVBSecondScreenActivity screen = (DVBSecondScreenActivity) BroadcastScreens.open(host, startToMainScreen(host), 103);
        View root = screen.getWindow().getDecorView();

        assertNotNull(withText(root, "Trail Running Relay"));
        assertTrue(Host.find(root, PlayVideoView.class, new ArrayList<PlayVideoView>()).isEmpty());
        // The live story and the comments, open at once as nothing has to start playing.
        assertNotNull(withText(root, "Ridge"));
        assertNotNull(withText(root, "Add a comment"));
        assertNotNull(withText(root, "Go team two!"));

        // The clock runs in event time.
        String shown = clock(root);
        // The time is read once so both checks use the same value. Being past ten minutes shows
        // the clock counts event time rather than time since the screen opened.
        long eventTime = screen.getTimeProvider().getTime();
        assertClock(shown, eventTime);
        assertTrue(shown, eventTime > 10 * 60 * 1000);
        // A change in the text proves the clock runs on; the 60 s limit is far above its
        // one-second step.
        host.runUntil(() -> !clock(root).equals(shown), 60000);

        // The jump is the gap from ServerClock's current time to the live end, so the app's time
        // lands on the end and half a second more lets the dialog show.
        ShadowSystemClock.advanceBy(Duration.ofMillis(screen.mEvent.getLiveEndDate().getTime() - ServerClock.currentTimeMillis()));
        host.run(500);
        assertEquals("Broadcast finished", alertTitle(screen));
        withText(BroadcastScreens.alert(screen).getView(), "Close").performClick();
        host.run(500);
        assertTrue(host.top() instanceof NavActivity);
    }
}
