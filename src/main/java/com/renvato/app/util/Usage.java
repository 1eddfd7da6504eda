/*
 * Counts app startups in default shared preferences under "startups": onStartup increments the
 * count and commits it synchronously, and getStartupsCount reads it, returning 0 when it was never
 * set.
 */
package com.renvato.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Usage {
    
    public static void onStartup(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        int count = prefs.getInt("startups", 0);
        prefs.edit().putInt("startups", count + 1).commit();
    }

    public static int getStartupsCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("startups", 0);
    }
}
