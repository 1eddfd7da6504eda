package com.renvato.app.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.renvato.R;

import java.util.HashMap;

import se.evrato.util.LogUtil;

/**
 * Helper for sending custom Flurry events.
 * Use logEvent function in order to create an event that is not already implemented.
 */
public class FlurryHelper {

    private static final String TAG = FlurryHelper.class.getSimpleName();

    /**
     * Same as below, but the event is not timed.
     */
    public static void logEvent(String event, String... buffer) {
        logEvent(event, false, buffer);
    }
    
    /**
     * Allows you to write your own custom Flurry event.
     *
     * @param event logged event
     * @param doTime whether the event is timed
     * @param buffer a param - field1, value1, field2, value2, ...
     */
    public static void logEvent(String event, boolean doTime, String... buffer) {
        HashMap<String, String> params = new HashMap<String, String>();

        // Reads the arguments as key/value pairs. An odd trailing element is ignored, and a
        // repeated key keeps its last value.
        for (int i = 0; i < buffer.length - 1; i += 2) {
            try {
                params.put(buffer[i], buffer[i + 1]);
            } catch (Exception e) {
                LogUtil.w(TAG, "Crash during logging - " + e.getMessage(), e);
            }
        }

        LogUtil.d(TAG, "Logging " + event + " with params: " + params.toString());

        // Failures from the agent are logged and not thrown. A timed event needs endTimedEvent
        // with the same name.
        try {
            FlurryAgent.logEvent(event, params, doTime);
        } catch (Exception e) {
            LogUtil.w(TAG, "Crash during logging - " + e.getMessage(), e);
        }
    }

    public static void endTimedEvent(String event) {
        LogUtil.d(TAG, "endTimedEvent(" + event + ")");
        FlurryAgent.endTimedEvent(event);
    }

    /**
     * Must be paired with onEndSession for the same context. The API key comes from a string
     * resource.
     */
    public static void onStartSession(Context context) {
        LogUtil.d(TAG, "onStartSession");
        FlurryAgent.onStartSession(context, context.getString(R.string.flurry_api_key));
    }

    public static void onEndSession(Context context) {
        LogUtil.d(TAG, "onEndSession");
        FlurryAgent.onEndSession(context);
    }
}
