/*
 * Schedules one wake-up broadcast to AlarmReceiver per upcoming event, due a configured lead time
 * before the event's live date. It also builds the live-event notification, which opens the app's
 * launch activity with the event attached. Times are worked out in server time through ServerClock
 * and converted back to device time before they reach AlarmManager. Every notification uses one
 * ID, so at most one is shown at a time, and cancelNotication removes it.
 */
package com.renvato.app.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.app.receiver.AlarmReceiver;

import java.util.List;

import se.evrato.util.LogUtil;

public class AlarmUtil {

    private static final String TAG = AlarmUtil.class.getSimpleName();

    /**
     * Single ID shared by showNotification and cancelNotication, so a new event notification takes
     * the place of the previous one.
     */
    private static final int NOTIFICATION_ID = 12;

    public static void updateEventAlarms(Context context, List<Event> events) {
        LogUtil.d(TAG, "Setting event alarms...");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Lead time in milliseconds, subtracted from each live date; each alarm is due this long
        // before its event goes live.
        int promoteEventAfter = context.getResources().getInteger(R.integer.promote_event_at);
        long oldEventsCutOff = ServerClock.currentTimeMillis() - promoteEventAfter;

        for (Event event : events) {
            // Only events that went live less than the lead time ago are scheduled. With a 600000
            // ms lead, an event that went live five minutes ago still passes, and its trigger time
            // is already past, so AlarmManager fires it at once.
            if (event.getLiveDate().getTime() > oldEventsCutOff) {
                // Don't set alarms for old events
                updateEventAlarm(context, alarmManager, event, promoteEventAfter);
            }
        }
    }

    private static void updateEventAlarm(Context context, AlarmManager alarmManager, Event event, int promoteEventAt) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // The cast requires Event to implement Parcelable, otherwise it throws ClassCastException.
        alarmIntent.putExtra("event", (Parcelable) event);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so
        // rescheduling an event replaces its old alarm and extras.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        /*
         * Pending intent identifier should be unique per event.
         * Otherwise, setting an alarm will cancel a previously set alarm,
         * if event id appears to be the same.
         */
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, event.getEventId(), alarmIntent, flags);
        // RTC_WAKEUP compares against the device's wall clock, so the server-time trigger is
        // converted by subtracting the server offset: live 1000000, lead 100000 and offset 5000
        // give 895000 in device time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, event.getLiveDate().getTime() - promoteEventAt - ServerClock.getTimeOffset(), alarmPendingIntent);

        // Seconds until the trigger, measured in server time; a negative value means the alarm is
        // due at once.
        LogUtil.d(TAG, "Setting event alarm in " + ((event.getLiveDate().getTime() - promoteEventAt - ServerClock.currentTimeMillis()) / 1000) + " sec");
    }

    public static void showNotification(final Event event) {
        LogUtil.d(TAG, "Alarm show notification " + event);

        // Takes the context from the helper, so callers need not pass one in.
        Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        String date = Util.formatEventTime(event.getLiveDate());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.notification_live_title))
                .setContentText(context.getResources().getString(R.string.notification_live_descrpition, event.getTitle(), date))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setTicker(context.getResources().getString(R.string.notification_live_ticker, event.getTitle(), date))
                .setAutoCancel(true);

        // Creates an Intent for the Activity
        Intent notifyIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launched activity receives the event under the same "event" extra key that the alarm
        // intent uses.
        notifyIntent.putExtra("event", (Parcelable) event);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap opens the app with the latest event.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes any notification still shown under the shared ID before posting this one.
        cancelNotication(context);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public static void cancelNotication(Context context) {
        // Get instance of Notification Manager
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
