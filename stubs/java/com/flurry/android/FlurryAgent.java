// Stand-in for the Flurry analytics agent: records sessions and events in the log instead of
// sending them anywhere, with only the members the app calls (stubs/, not the vendor's code).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, (timed ? "timed event: " : "event: ") + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId) {
        Log.i(TAG, "timed event end: " + eventId);
    }
}
