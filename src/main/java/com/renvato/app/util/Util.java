package com.renvato.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.renvato.R;
import com.renvato.RedBullApplication;
import com.renvato.app.graphics.Blur;
import com.renvato.app.widget.EdgeEffectBanner;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.evrato.util.LogUtil;

public final class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * Printable ASCII characters that may not stand in a URI as they are.
     */
    private static final String UNSAFE_URL_CHARS = " \"<>\\^`{|}[]";

    private Util() {
    }

    /**
     * Percent-encodes what may not stand in a URI (spaces, quotes, brackets, braces, non-ASCII
     * characters as UTF-8) and keeps everything else, existing %XX escapes included, so encoding
     * an encoded url changes nothing and a valid url comes back as it was.
     */
    public static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        byte[] bytes = url.getBytes(Charset.forName("UTF-8"));
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            boolean escape = c == '%' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
            if (c <= 0x20 || c >= 0x7f || UNSAFE_URL_CHARS.indexOf(c) >= 0 || (c == '%' && !escape)) {
                sb.append(String.format("%%%02X", c));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * @return true for an optionally signed whole number within the range of a long
     */
    public static boolean isInteger(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Player clock text: "05:09" below an hour, "1:05:09" from an hour on.
     */
    public static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Local time of day in the device's short time format.
     */
    public static String formatEventTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Short name of the device's time zone at that date, e.g. "CET" or "CEST".
     */
    public static String formatEventTimeZone(Date date) {
        TimeZone tz = TimeZone.getDefault();
        return tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
    }

    /**
     * Month name from the months array and day of month, e.g. "June 12".
     */
    public static String formatEventShortDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String month = RedBullApplication.getInstance().getResources().getStringArray(R.array.months)[cal.get(Calendar.MONTH)];
        return new StringBuilder().append(month).append(" ").append(cal.get(Calendar.DAY_OF_MONTH)).toString();
    }

    public static String formatEventShortDate(Date date, boolean upperCase) {
        String text = formatEventShortDate(date);
        return upperCase ? text.toUpperCase(Locale.getDefault()) : text;
    }

    /**
     * Short date followed by the time of day, e.g. "June 12 8:00 PM".
     */
    public static String formatEventShortDateTime(Date date) {
        return formatEventShortDate(date) + " " + formatEventTime(date);
    }

    public static int dp2pxRounded(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Lays the view and its children out left to right whatever the locale (API 17 and up).
     */
    public static void fixLayoutDirection(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Jumps to the first row, or to the last one when toTop is false.
     */
    public static void scrollListView(ListView list, boolean toTop) {
        list.setSelection(toTop ? 0 : list.getCount() - 1);
    }

    /**
     * Swaps the pager's edge effects for EdgeEffectBanners drawn with the given drawables: the
     * left and right edges of a ViewPager, the top and bottom edges of a vertical pager. The
     * drawables are kept as they are, so callers can tint them later.
     */
    public static void setOverscrollDrawable(View pager, Drawable edge, Drawable glow, Drawable logo) {
        String[] edgeFields = pager instanceof ViewPager ? new String[] { "mLeftEdge", "mRightEdge" } : new String[] { "mTopEdge", "mBottomEdge" };
        for (String name : edgeFields) {
            try {
                Field edgeField = findField(pager.getClass(), name);
                edgeField.setAccessible(true);
                Field effectField = EdgeEffectCompat.class.getDeclaredField("mEdgeEffect");
                effectField.setAccessible(true);
                effectField.set(edgeField.get(pager), new EdgeEffectBanner(pager.getContext(), edge, glow, logo));
            } catch (Exception e) {
                LogUtil.w(TAG, "Could not set the overscroll drawable of " + name, e);
            }
        }
    }

    private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * @return a new bitmap holding the source blurred with the given radius, or null for no source
     */
    public static Bitmap blurBitmap(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Blur.fastBlur(src, out, radius);
        return out;
    }
}
