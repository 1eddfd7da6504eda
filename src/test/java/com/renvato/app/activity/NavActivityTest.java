/*
 * Checks the main screen's swipe navigation by driving touch gestures through TouchSim on a Host,
 * whose run calls advance the app's time, against the stub server that ServerTestSupport talks to.
 * Before each test the stub server's event 107 gets an empty description, and the string that post
 * returns is posted back after the test. The test moves between events with vertical swipes and
 * between sections with horizontal ones. After each swipe it checks the current section and event,
 * where the title bars sit, and finally the info dialog. shownEvent reads the event at the action
 * manager's current index, so it always matches what the swipes selected.
 */
package com.renvato.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Event;
import com.renvato.app.constants.Section;
import com.renvato.app.dialog.AlertDialogFragment;
import com.renvato.app.fragment.TutorialFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.widget.util.TouchSim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.host.Host;

public class NavActivityTest extends ServerTestSupport {

    /**
     * Holds the stub server's answer to the setup post, which restoreDescription hands back
     * unchanged.
     */
    private String mDescription;

    @Before
    public void dropTheNextEventsDescription() throws Exception {
        // Event 107 comes right after the event the screen opens at, so a single upward swipe
        // shows an event without a description.
        mDescription = post("stub/event/107", "{\"description\": \"\"}");
    }

    @After
    public void restoreDescription() throws Exception {
        // JUnit runs this after each test, failed ones included, so the blank description does not
        // carry over into other test classes.
        post("stub/event/107", mDescription);
    }

    /**
     * A later start opens the main screen without the tutorial, on the events section at the event
     * nearest to the server's time (the one starting in 13 minutes). The title bars wait off
     * screen there; on the next sections they show the event at the top, and follow the events.
     * The next event has no description, so its info button goes and the bars are laid out again.
     */
    @Test
    public void mainScreenOpensAtTheNearestEventAndFollowsSwipes() throws Exception {
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);
        // The pager's size sets the swipe distances, so the gestures scale with the screen rather
        // than using fixed pixel counts.
        ViewPager sections = (ViewPager) nav.findViewById(R.id.pager);
        View current = nav.findViewById(R.id.titlebar_current);
        View next = nav.findViewById(R.id.titlebar_next);
        int width = sections.getWidth();
        int height = sections.getHeight();

        // The tutorial fragment would be tagged with its class name; no fragment under that tag
        // means it was never added.
        assertNull(nav.getSupportFragmentManager().findFragmentByTag(TutorialFragment.class.getName()));
        assertEquals(Section.EVENTS.ordinal(), sections.getCurrentItem());
        assertEquals(102, shownEvent().getEventId());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.page_indicator).getVisibility());

        // A sideways swipe cancelled halfway lets the sections settle back at the events.
        int at = sections.getScrollX();
        // A linear swipe of half the width to the left over 1000 ms, starting 10 px from the right
        // edge. When it is cancelled at 500 ms it has moved only about a quarter of the width
        // (500/1000 × width/2).
        TouchSim cancelled = new TouchSim.Builder().swipe(-width / 2, 0, 1000, new LinearInterpolator()).start(sections, width - 10, height / 2);
        host.run(500);
        cancelled.cancel();
        // Gives the pager 1500 ms to animate back; the scroll position must equal the one recorded
        // before the gesture.
        host.run(1500);
        assertEquals(Section.EVENTS.ordinal(), sections.getCurrentItem());
        assertEquals(at, sections.getScrollX());

        // The event one index past the shown one is the one the next upward swipe should show.
        Event following = Manager.getEventsManager().getEventByIndex(Manager.getActionManager().getCurrentIndex() + 1);
        assertEquals(107, following.getEventId());
        new TouchSim.Builder().swipe(0, -height / 2, 300, new LinearInterpolator()).start(sections);
        host.run(1500);
        assertEquals(following.getEventId(), shownEvent().getEventId());
        assertEquals(View.GONE, current.findViewById(R.id.img_info).getVisibility());
        // On the events section the current title bar is parked at x ≥ width, past the right edge
        // of the screen.
        assertTrue(current.getX() >= width);

        // Three quarters of the width in 200 ms is more than half a page, so the pager settles on
        // the next section instead of snapping back.
        new TouchSim.Builder().swipe(-width * 3 / 4, 0, 200, new LinearInterpolator()).start(sections, width - 10, height / 2);
        host.run(1500);
        assertEquals(Section.FEED, Manager.getActionManager().getCurrentSection());
        // On the feed the current bar sits at the top-left corner and the next bar waits below the
        // screen (y ≥ height).
        assertEquals(0, current.getX(), 0);
        assertEquals(0, current.getY(), 0);
        assertTrue(next.getY() >= height);
        assertEquals(following.getTitleUpperCase(), ((TextView) current.findViewById(R.id.txt_title)).getText().toString());

        // Clearing the log first means the checks below see only entries logged during the
        // downward swipe.
        ShadowLog.clear();
        // The downward swipe steps back one event. Afterwards 107 is again the event following the
        // shown one, and the title bar shows the shown event's title.
        new TouchSim.Builder().swipe(0, height / 2, 300, new LinearInterpolator()).start(sections);
        host.run(1500);
        Event shown = shownEvent();
        // The videos section beside the feed follows it, told which section's pager moved.
        assertFalse(ShadowLog.getLogsForTag("VideosFragment").isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideosFragment")) {
            // Each VideosFragment log line must name a section; the message is reported if the
            // check fails.
            assertFalse(item.msg, item.msg.endsWith("section: null"));
        }
        assertEquals(following.getEventId(), Manager.getEventsManager().getEventByIndex(Manager.getActionManager().getCurrentIndex() + 1).getEventId());
        assertEquals(shown.getTitleUpperCase(), ((TextView) current.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(0, current.getY(), 0);

        // The shown event still has a description, so its info button is there. Tapping it opens
        // the AlertDialogFragment, whose view carries that event's title and description.
        current.findViewById(R.id.img_info).performClick();
        host.run(500);
        View info = ((DialogFragment) nav.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName())).getView();
        assertEquals(shown.getTitle(), ((TextView) info.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(shown.getDescription(), ((TextView) info.findViewById(R.id.txt_description)).getText().toString());
    }

    /**
     * Reads the shown event from the action manager's current index, so after each swipe it
     * reflects where navigation ended up.
     */
    private static Event shownEvent() {
        return Manager.getEventsManager().getEventByIndex(Manager.getActionManager().getCurrentIndex());
    }
}
