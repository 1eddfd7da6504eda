package com.renvato.app.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.constants.Section;
import com.renvato.app.logic.Manager;
import com.renvato.app.widget.util.TouchSim;

import org.junit.Test;

import stubs.host.Host;

public class OverviewViewTest extends ServerTestSupport {

    /**
     * Swiping right from the events shows the overview, a list of one row per event: the first row
     * at its top, the last one above the footer at its end. Tapping a row zooms into that event on
     * the events section.
     */
    @Test
    public void everyEventIsARowAndTappingOneZoomsIntoThatEvent() throws Exception {
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);
        OverviewView overview = (OverviewView) nav.findViewById(R.id.overviewview);
        int footer = nav.getResources().getDrawable(R.drawable.ic_banner).getIntrinsicHeight();

        toOverviewAndTap(host, nav, overview, overview.getHeight(), 10);
        assertEquals(0, Manager.getActionManager().getCurrentIndex());

        toOverviewAndTap(host, nav, overview, -3 * overview.getHeight(), overview.getHeight() - footer - 10);
        assertEquals(Manager.getEventsManager().size() - 1, Manager.getActionManager().getCurrentIndex());
    }

    /** Swipes to the overview, drags its list by the given distance and taps at the given height. */
    private static void toOverviewAndTap(Host host, NavActivity nav, OverviewView overview, int drag, int y) throws Exception {
        View sections = nav.findViewById(R.id.pager);
        new TouchSim.Builder().swipe(sections.getWidth() * 3 / 4, 0, 200, new LinearInterpolator()).start(sections, 10, sections.getHeight() / 2);
        host.run(1500);
        assertEquals(Section.OVERVIEW, Manager.getActionManager().getCurrentSection());
        assertEquals(View.VISIBLE, overview.getVisibility());

        new TouchSim.Builder().swipe(0, drag, 300, new LinearInterpolator()).start(overview, overview.getWidth() / 2, drag > 0 ? 0 : overview.getHeight());
        host.run(2000);
        long now = SystemClock.uptimeMillis();
        overview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, overview.getWidth() / 2, y, 0));
        overview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, overview.getWidth() / 2, y, 0));
        host.run(1500);
        assertEquals(Section.EVENTS, Manager.getActionManager().getCurrentSection());
        assertEquals(View.GONE, overview.getVisibility());
    }
}
