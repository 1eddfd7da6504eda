/*
 * Builds one lazily created instance that reads the display size, status bar height and Wi-Fi
 * network info from the application on first request. From these it derives logo size limits, a
 * foreground width and a video quality label. Sizes are read once in the constructor, so later
 * display changes are not reflected in them.
 */
package com.renvato.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.renvato.R;
import com.renvato.RedBullApplication;

public class Device {
    
    /**
     * Cached instance, created by the first getDevice call and returned to every later one.
     */
    private static Device mDevice;

    private int mLogoImageMaxWidth;
    private int mLogoImageMaxHeight;

    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mStatusBarHeight;

    private NetworkInfo mNetworkInfo;

    // Foreground base width
    private int mForegroundBaseWidth;

    // Foreground base width proportion
    private float mForegroundBaseWidthProportion;
    
    @SuppressLint("NewApi")
    private Device() {
        // The application is set in its onCreate, so this needs no wait for the main thread,
        // whichever thread asks first.
        Context context = RedBullApplication.getInstance();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        mLogoImageMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.overview_item_logo_image_max_width);
        mLogoImageMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.overview_item_logo_image_max_height);
        mStatusBarHeight = context.getResources().getDimensionPixelSize(R.dimen.status_bar_height);

        // Display.getSize exists from API 13; older releases fall back to the deprecated getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            mDisplayWidth = point.x;
            mDisplayHeight = point.y;
        } else {
            mDisplayWidth = display.getWidth();
            mDisplayHeight = display.getHeight();
        }

        // Logo limits scale with display width: item height is 5/18 of it, truncated to whole
        // pixels. A 720 px wide display gives an item height of 200, so a max logo width of 144
        // (200 × 0.72) and height of 124 (200 × 0.62).
        float ratio = 5 / 18f;
        float itemHeight = (int) (ratio * mDisplayWidth);
        mLogoImageMaxWidth = (int) (itemHeight * 0.9f * 0.8f);
        mLogoImageMaxHeight = (int) (itemHeight * 0.62f);

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This info describes Wi-Fi only. It is null on a device without Wi-Fi.
        mNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Must run after the display fields are set, since the getters read them. Proportion is
        // height/width × 9/16, capped at 1: a 1280×720 display gives 0.316 and a foreground width
        // of 405, while 720×1280 reaches the cap and keeps the full 720.
        mForegroundBaseWidthProportion = (Math.min(1f,
                getScreenHeight() / (float) getScreenWidth() * 9 / 16));
        mForegroundBaseWidth = Math.round(getScreenWidth() * mForegroundBaseWidthProportion);
        
    }
    
    public static Device getDevice() {
        if (mDevice == null) {
            mDevice = new Device();
            return mDevice;
        }
        return mDevice;
    }

    public int getScreenHeight() {
        return mDisplayHeight;
    }

    public int getStatusBarHeight() {
        return mStatusBarHeight;
    }

    public int getScreenWidth() {
        return mDisplayWidth;
    }

    public int getLogoImageMaxWidth() {
        return mLogoImageMaxWidth;
    }

    public int getLogoImageMaxHeight() {
        return mLogoImageMaxHeight;
    }

    public int getForegroundBaseWidth() {
        return mForegroundBaseWidth;
    }

    public float getForegroundBaseWidthProportion() {
        return mForegroundBaseWidthProportion;
    }

    public String getVideoQualityType() {
        String selectedBitrateType = mDisplayWidth < 500 ? "384x216" : "960x540";

        selectedBitrateType = mDisplayWidth < 500 ? "512x288" : "1280x720";

        // Widths under 500 px pick the smaller label of each pair. A connected Wi-Fi network keeps
        // the higher pair, anything else drops to the lower one: a 720 px display gives "1280x720"
        // on Wi-Fi and "960x540" without it.
        if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
            selectedBitrateType = mDisplayWidth < 500 ? "384x216" : "960x540";
        }
        return selectedBitrateType;
    }
}
