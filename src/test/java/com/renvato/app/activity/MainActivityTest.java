/*
 * Launches MainActivity by itself, without ServerTestSupport, and checks its vertical pager of
 * five pages and the timeline indicator beside it. The indicator's top starts at the top padding
 * on page 0. It moves in equal quarter steps of the travel, reaching padding plus travel on page
 * 4. Each MainScreen.swipeEvent moves one page: true forward, false back.
 */
package com.renvato.app.activity;

import static com.renvato.MainScreen.swipeEvent;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.DirectionalViewPager;
import android.view.View;
import android.widget.TextView;

import com.renvato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/**
 * The prototype pager, started on its own: five event pages paged vertically, with the timeline
 * indicator following the scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pagesFiveEventsVerticallyWithTheIndicatorFollowing() throws Exception {
        Host host = new Host();
        MainActivity main = (MainActivity) host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.run(500);
        DirectionalViewPager pager = (DirectionalViewPager) main.findViewById(R.id.pager);
        View indicator = main.findViewById(R.id.timeline_indicator);
        int padding = main.getResources().getDimensionPixelSize(R.dimen.timeline_padding_top);
        // Travel is the pager's height less padding at both ends and the indicator's own height. A
        // 400 px pager with 20 px padding and a 40 px indicator gives 320, so the five pages put
        // its top at 20, 100, 180, 260 and 340.
        int travel = pager.getHeight() - 2 * padding - indicator.getHeight();
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(padding, indicator.getTop());

        swipeEvent(host, main, true);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(padding + travel / 4, indicator.getTop());
        // The indicator is itself a TextView, and its label follows the page as well as its
        // position.
        assertEquals("24/9", ((TextView) indicator).getText().toString());
        swipeEvent(host, main, true);
        swipeEvent(host, main, true);
        swipeEvent(host, main, true);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(padding + travel, indicator.getTop());

        swipeEvent(host, main, false);
        assertEquals(3, pager.getCurrentItem());
        // One page back puts it three quarters of the way, with the product taken before the
        // integer division.
        assertEquals(padding + travel * 3 / 4, indicator.getTop());
    }
}
