package com.renvato;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.constants.Section;
import com.renvato.app.fragment.EventsFragment;
import com.renvato.app.logic.Manager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/**
 * What a user does on the main screen in the section and event tests: swipes, taps and what shows,
 * also in the dialogs.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /** From the events section, where the main screen opens, swipes sideways to the section given by its position. */
    public static void swipeToSection(Host host, NavActivity nav, int section) throws Exception {
        for (int i = 1; i < section; i++) {
            swipe(host, nav, 280, 240, 40, 240);
        }
    }

    /** Starts the app to its main screen and opens the section at the Harbour Regatta, two events back from where it opens. */
    public static NavActivity openAtRegatta(Host host, Section section) throws Exception {
        NavActivity nav = ServerTestSupport.startToMainScreen(host);
        swipeToSection(host, nav, section.ordinal());
        swipeEvent(host, nav, false);
        swipeEvent(host, nav, false);
        return nav;
    }

    /** Swipes up (to the next event) or down (to the previous one) in the middle of the screen. */
    public static void swipeEvent(Host host, Activity activity, boolean next) throws Exception {
        swipe(host, activity, 160, next ? 400 : 100, 160, next ? 100 : 400);
    }

    /** A finger moved over the screen in ten steps, then lifted, and the app run until it settles. */
    public static void swipe(Host host, Activity activity, float x0, float y0, float x1, float y1) throws Exception {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            host.run(16);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        host.run(1500);
    }

    /**
     * Moves the events pager to the event and taps the middle of the screen, on its card.
     */
    public static void tapEvent(Host host, NavActivity nav, int eventId) throws Exception {
        EventsFragment events = (EventsFragment) nav.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + Section.EVENTS.ordinal());
        events.getViewPager().setCurrentItem(Manager.getEventsManager().getIndexOfEvent(Manager.getEventsManager().getEventById(eventId)), false);
        host.run(200);
        View screen = nav.getWindow().getDecorView();
        tap(host, nav, screen.getWidth() / 2f, screen.getHeight() / 2f);
    }

    /** Taps the middle of the view, as a finger does. */
    public static void tapMiddle(Host host, Activity activity, View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(host, activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    public static void tap(Host host, Activity activity, float x, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The text of the dialogs that show, in order, with single spaces between the pieces.
     */
    public static String screenText() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                for (TextView view : Host.find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
                    if (view.isShown()) {
                        text.append(' ').append(view.getText());
                    }
                }
            }
        }
        return text.toString().trim().replaceAll("\\s+", " ");
    }

    public static View findButton(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View button = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (button != null && button.isShown()) {
                return button;
            }
        }
        throw new AssertionError("No button " + id + " shows: " + screenText());
    }

    /** The title of the event the main screen is on. */
    public static String eventTitle(NavActivity nav) {
        return ((TextView) nav.findViewById(R.id.titlebar_current).findViewById(R.id.txt_title)).getText().toString();
    }

    /** The views with this id that show on screen, top to bottom. */
    public static List<View> shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id, new ArrayList<View>());
    }

    private static List<View> shown(View view, int id, List<View> out) {
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            if (view.getId() == id) {
                out.add(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shown(((ViewGroup) view).getChildAt(i), id, out);
                }
            }
        }
        return out;
    }

    /** Whether the image view shows a picture (the image loader clears it to an empty bitmap). */
    public static boolean showsImage(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    /** The texts of the shown views with this id, top to bottom. */
    public static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<String>();
        for (View view : shown(activity, id)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }
}
