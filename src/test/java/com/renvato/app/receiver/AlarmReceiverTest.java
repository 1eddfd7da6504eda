package com.renvato.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Event;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.activity.SplashActivity;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.ApplicationContextHelper;
import com.renvato.app.util.ServerClock;
import com.renvato.app.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.host.Host;

public class AlarmReceiverTest extends ServerTestSupport {

    @Test
    public void aComingEventsAlarmPostsItsNotificationWhichOpensTheApp() throws Exception {
        // As on a later start, the clock was synced with the server's before the events load.
        ServerClock.sync();
        waitFor(ServerClock::isInitiated);
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);

        // Loading the events set one alarm per coming event, promote_event_at before its start,
        // on the device's clock (through the context the app sets its alarms with).
        Context app = ApplicationContextHelper.getApplicationContextDontThrow();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Map<Integer, ScheduledAlarm> byEvent = new HashMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            byEvent.put(((Event) shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("event")).getEventId(), alarm);
        }
        assertEquals(Set.of(102, 107), byEvent.keySet());
        Event kite = Manager.getEventsManager().getEventById(102);
        assertEquals(AlarmManager.RTC_WAKEUP, byEvent.get(102).type);
        assertEquals(kite.getLiveDate().getTime() - nav.getResources().getInteger(R.integer.promote_event_at) - ServerClock.getTimeOffset(),
                byEvent.get(102).triggerAtTime, 1500);

        // It fires: the notification tells the event's title and start.
        alarms.fireAlarm(byEvent.get(102));
        host.run(500);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Live now", shadowOf(notification).getContentTitle());
        assertEquals("Kite Surf Open is live at " + Util.formatEventTime(kite.getLiveDate()), shadowOf(notification).getContentText());

        // Tapping it opens the app.
        notification.contentIntent.send();
        host.run(100);
        assertTrue(String.valueOf(host.top()), host.top() instanceof SplashActivity);
    }
}
