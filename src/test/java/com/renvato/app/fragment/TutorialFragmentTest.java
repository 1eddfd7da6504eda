package com.renvato.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.support.v4.view.SmoothVerticalViewPager;
import android.view.View;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.activity.NavActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

public class TutorialFragmentTest extends ServerTestSupport {

    /**
     * On a first start the tutorial shows over the main screen: its hints come in while it peeks
     * the real pagers down and to the right, and Skip closes it.
     */
    @Test
    public void firstStartShowsTheTutorialWhoseHintsPeekThePagersAndSkipClosesIt() throws Exception {
        Host host = new Host();
        NavActivity nav = firstStart(host);
        TutorialFragment tutorial = (TutorialFragment) nav.getSupportFragmentManager().findFragmentByTag(TutorialFragment.class.getName());
        View sections = nav.findViewById(R.id.pager);
        SmoothVerticalViewPager events = Host.find(sections, SmoothVerticalViewPager.class, new java.util.ArrayList<SmoothVerticalViewPager>()).get(0);
        int eventsAt = events.getScrollY();
        int sectionsAt = sections.getScrollX();

        host.runUntil(() -> tutorial.getView().findViewById(R.id.next_event).getVisibility() == View.VISIBLE
                && events.getScrollY() > eventsAt, 6000);
        host.runUntil(() -> tutorial.getView().findViewById(R.id.explore_event).getVisibility() == View.VISIBLE
                && sections.getScrollX() > sectionsAt, 6000);
        assertEquals(eventsAt, events.getScrollY());

        tutorial.getView().findViewById(R.id.btn_skip).performClick();
        host.run(1000);
        assertNull(nav.getSupportFragmentManager().findFragmentByTag(TutorialFragment.class.getName()));
    }

    /** Closed with back before its hints come, the tutorial neither peeks the pagers nor closes itself again later. */
    @Test
    public void backClosesTheTutorialBeforeItsHintsAndTheScreenStaysStill() throws Exception {
        Host host = new Host();
        NavActivity nav = firstStart(host);
        TutorialFragment tutorial = (TutorialFragment) nav.getSupportFragmentManager().findFragmentByTag(TutorialFragment.class.getName());
        SmoothVerticalViewPager events = Host.find(nav.findViewById(R.id.pager), SmoothVerticalViewPager.class, new java.util.ArrayList<SmoothVerticalViewPager>()).get(0);
        int eventsAt = events.getScrollY();

        tutorial.getDialog().onBackPressed();
        for (int i = 0; i < 130; i++) {
            host.run(100);
            assertEquals(eventsAt, events.getScrollY());
        }
        assertNull(nav.getSupportFragmentManager().findFragmentByTag(TutorialFragment.class.getName()));
    }

    /** Starts the app for the first time (the store's version already seen) and runs it until the main screen is up. */
    private static NavActivity firstStart(Host host) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("app_version", "1.1").commit();
        host.launchApp();
        host.runUntil(() -> host.top() instanceof NavActivity, 30000);
        return (NavActivity) host.top();
    }
}
