package com.renvato.app.fragment;

import static com.renvato.MainScreen.findButton;
import static com.renvato.MainScreen.screenText;
import static com.renvato.MainScreen.tapMiddle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Event;
import com.renvato.app.activity.BroadcastActivity;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.logic.Manager;

import org.junit.Test;

import stubs.host.Host;
import stubs.server.StubServer;

public class LiveNowFragmentTest extends ServerTestSupport {

    @Test
    public void bannerShowsTheLiveEventElseTheLiveWebcastAndOpensIt() throws Exception {
        // The regatta is over and there is no webcast yet; the kite festival, not among the
        // events, will be the webcast, live now with its stream.
        long now = StubServer.now() / 1000;
        String webcast = post("stub/webcast", "0");
        String regatta = post("stub/event/101", "{\"live_end_date\": " + (now - 60) + "}");
        String festival = post("stub/event/108", "{\"live_date\": " + (now - 60) + ", \"live_end_date\": " + (now + 3600)
                + ", \"broadcast_video\": {\"video_id\": \"4012345678001\", \"video_subtype\": \"brightcove\", \"title\": \"Paper Kite Festival webcast\", \"length\": 120}}");
        String relay = null;
        try {
            Host host = new Host();
            NavActivity nav = startToMainScreen(host);
            TextView title = (TextView) nav.findViewById(R.id.live_now).findViewById(R.id.txt_live_now);
            View banner = (View) title.getParent();
            assertTrue(banner.isShown());
            assertEquals("Trail Running Relay", title.getText().toString());

            // Without a webcast the banner asks again after a while; a live event still comes first.
            post("stub/webcast", "108");
            host.runUntil(() -> Manager.getEventsManager().getWebcast() != null && Manager.getEventsManager().getWebcast().getEventId() == 108, 11000);
            assertEquals("Trail Running Relay", title.getText().toString());

            // The relay has ended on the server: opening it from the banner refreshes it, tells the
            // change, and the banner turns to the live webcast.
            relay = post("stub/event/103", "{\"live_end_date\": " + (now - 30) + "}");
            tapMiddle(host, nav, banner);
            host.run(1000);
            assertTrue(screenText(), screenText().startsWith("Event time changed"));
            findButton(R.id.btn_dismiss).performClick();
            host.run(500);
            assertEquals("Paper Kite Festival", title.getText().toString());

            // Tapping it opens the webcast's stream.
            tapMiddle(host, nav, banner);
            host.runUntil(() -> host.top() != nav, 5000);
            assertEquals(BroadcastActivity.class, host.top().getClass());
            assertEquals(108, ((Event) host.top().getIntent().getParcelableExtra("event")).getEventId());

            // It ends meanwhile: back on the main screen nothing is live and the banner hides.
            post("stub/event/108", "{\"live_end_date\": " + (now - 1) + "}");
            host.top().finish();
            // The banner asks the server for the webcast again on resume, and hides on its answer.
            host.runUntil(() -> !banner.isShown(), 5000);
        } finally {
            post("stub/webcast", webcast);
            post("stub/event/101", regatta);
            post("stub/event/108", festival);
            if (relay != null) {
                post("stub/event/103", relay);
            }
        }
    }
}
