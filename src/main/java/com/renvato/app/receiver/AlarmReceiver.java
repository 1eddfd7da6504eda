package com.renvato.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvato.api.model.Event;
import com.renvato.app.util.AlarmUtil;

/**
 * Receives the alarm AlarmUtil sets for an event and shows that event's notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Event event = intent.getParcelableExtra("event");
		AlarmUtil.showNotification(event);
	}
}
