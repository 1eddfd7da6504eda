/*
 * Caches typefaces loaded from asset paths in a SoftHashMap keyed by path, guarded by the map's
 * own lock.
 */
package com.renvato.app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;

import se.evrato.collections.SoftHashMap;

public class TypefaceHelper {

    private static final Map<String, Typeface> sTypefaces = new SoftHashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String typeface) {
        synchronized (sTypefaces) {
            Typeface tf = sTypefaces.get(typeface);
            // A failed load stores nothing, so this call returns null and the next one retries.
            if (tf == null && !sTypefaces.containsKey(typeface)) {
                try {
                    tf = Typeface.createFromAsset(context.getAssets(), typeface);
                    sTypefaces.put(typeface, tf);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return tf;
        }
    }
}
