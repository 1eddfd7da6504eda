/*
 * Sorts the device into one of four performance tiers from its memory class and screen width, and
 * exposes the loading settings of that tier. getVersion works out the tier on its first call,
 * caches it in a static field and returns that same constant afterwards. The first call needs the
 * application context from ApplicationContextHelper. Callers then read preload padding, sample
 * size, loadAll and skipParallax from the constant, and isValidPosition compares an index with the
 * action manager's current index.
 */
package com.renvato.app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.renvato.app.logic.Manager;

import se.evrato.util.LogUtil;

public enum Version {
    /**
     * Arguments follow constructor order: minHeapSize, maxWidth, loadPadding, smallInSampleSize,
     * fragmentLoadPadding, loadAll, skipParallax; getVersion picks a tier by its own thresholds,
     * not from these values.
     */
    DELUXE( 256, 800, -1, 8, 1, false, false),
    PREMIUM(128,   0,  3, 8, 0, false, false),
    MEDIUM(64,     0,  2, 8, 0,  false,  true),
    POOR(  32,     0,  0, 8, 0,  false, true);

    private static final String TAG = Version.class.getSimpleName();

    private final int minHeapSize;

    private final int maxWidth;

    private final int loadPadding;

    private final int smallInSampleSize;

    private final boolean loadAll;

    private final boolean skipParallax;

    private final int fragmentLoadPadding;

    private Version(final int minHeapSize, final int maxWidth, final int loadPadding,
            final int smallInSampleSize, final int fragmentLoadPadding,
            final boolean loadAll, final boolean skipParallax) {
        this.minHeapSize = minHeapSize;
        this.maxWidth = maxWidth;
        this.loadPadding = loadPadding;
        this.smallInSampleSize = smallInSampleSize;
        this.loadAll = loadAll;
        this.skipParallax = skipParallax;
        this.fragmentLoadPadding = fragmentLoadPadding;
    }

    public boolean loadAll() {
        return loadAll;
    }

    public boolean skipParallax() {
        return skipParallax;
    }

    public int getPreloadPadding() {
        return loadPadding;
    }

    public int getSmallInSampleSize() {
        return smallInSampleSize;
    }

    /**
     * True when index is within fragmentLoadPadding of the current index on either side; with
     * DELUXE's padding 1 and current index 5, indices 4 to 6 pass and 7 fails, while the other
     * tiers accept only the current index.
     */
    public boolean isValidPosition(final int sectionPos, final int index) {
        final int currentSectionPos = Manager.getActionManager().getCurrentSection().ordinal();
        final int currentIndex = Manager.getActionManager().getCurrentIndex();

        return fragmentLoadPadding >= Math.abs(currentIndex - index);
    }

    private static Version sVersion;

    @SuppressLint("NewApi")
    public static Version getVersion() {
        if (sVersion == null) {
            final ActivityManager am = (ActivityManager) ApplicationContextHelper.getApplicationContextDontThrow().
                    getSystemService(Context.ACTIVITY_SERVICE);

            int memory = am.getMemoryClass();
            LogUtil.d(TAG, "Device memory: " + memory);

            // From Honeycomb on, the large memory class replaces the standard one, which is then
            // only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                memory = am.getLargeMemoryClass();
                LogUtil.d(TAG, "Device largeMemory: " + memory);
            } else
                LogUtil.d(TAG, "Does not support largeMemory");

            final int width = Device.getDevice().getScreenWidth();

            // The first matching branch wins, and a narrower screen lowers the memory needed: 256
            // at width 720 gives DELUXE but at 1080 gives PREMIUM, 128 at 1080 gives MEDIUM, and
            // 64 at 720 falls through to POOR.
            if (memory >= 512)
                sVersion = DELUXE;
            else if (memory >= 382 && width < 1200)
                sVersion = DELUXE;
            else if (memory >= 256 && width < 800)
                sVersion = DELUXE;
            else if (memory >= 256)
                sVersion = PREMIUM;
            else if (memory >= 128 && width < 800)
                sVersion = PREMIUM;
            else if (memory >= 128)
                sVersion = MEDIUM;
            else if (memory >= 64 && width <= 640)
                sVersion = MEDIUM;
            else
                sVersion = POOR;

            LogUtil.d(TAG, "Device is determined as " + sVersion);
        }

        return sVersion;
    }
}
