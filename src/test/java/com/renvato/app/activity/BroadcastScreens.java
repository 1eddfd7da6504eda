package com.renvato.app.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvato.MainScreen;
import com.renvato.R;
import com.renvato.app.dialog.AlertDialogFragment;
import com.renvato.app.dialog.SocialCommentDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.host.Host;
import stubs.server.StubServer;

/**
 * What the broadcast screen tests share: opening an event's screen from the main screen, the
 * event as the server holds it, and reading what a screen or its dialog shows.
 */
public final class BroadcastScreens {

    /** Opens the event's screen from the main screen, with a tap on its card, and runs the app until it is up. */
    public static BaseBroadcastActivity open(Host host, NavActivity nav, int eventId) throws Exception {
        MainScreen.tapEvent(host, nav, eventId);
        host.runUntil(() -> host.top() instanceof BaseBroadcastActivity, 5000);
        host.run(1000);
        return (BaseBroadcastActivity) host.top();
    }

    /** Opens the event's screen as open does, its video as long as a broadcast rather than the host's short clip. */
    public static BaseBroadcastActivity openBroadcast(Host host, NavActivity nav, int eventId) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> broadcastMedia());
        return open(host, nav, eventId);
    }

    /** Media two hours long: the broadcasts play that long here, not the host's short clip. */
    public static ShadowMediaPlayer.MediaInfo broadcastMedia() {
        return new ShadowMediaPlayer.MediaInfo(2 * 3600 * 1000, 100);
    }

    /** The event as the stand-in server holds it now. */
    public static JsonNode event(int eventId) throws Exception {
        return new ObjectMapper().readTree(new URL(StubServer.BASE_URL + "api/json/get/event/" + eventId));
    }

    /**
     * The event's field as the stand-in server holds it now, as the body that posts it back to
     * /stub/event/{id} once a test is done with it.
     */
    public static String field(int eventId, String name) throws Exception {
        return new ObjectMapper().createObjectNode().set(name, event(eventId).get(name)).toString();
    }

    /** Swipes the pager one page on, from right to left, as a finger does. */
    public static void swipeLeft(Host host, View pager) throws Exception {
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float y = at[1] + pager.getHeight() / 2f;
        MainScreen.swipe(host, (Activity) pager.getContext(), at[0] + pager.getWidth() * 0.9f, y, at[0] + pager.getWidth() * 0.1f, y);
    }

    /** The clock as it reads, e.g. "30:07", or "01:02:03" from one hour up. */
    public static String clock(View root) {
        return digits(root.findViewById(R.id.time_flipper), new StringBuilder()).toString();
    }

    private static StringBuilder digits(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof ViewFlipper) {
            return out.append(((TextView) ((ViewFlipper) view).getCurrentView()).getText());
        }
        if (view instanceof TextView) {
            return out.append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            digits(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The clock polls its time every 200 ms, so it may still read the second before. */
    public static void assertClock(String shown, long millis) {
        assertTrue(shown + " for " + time(millis), shown.equals(time(millis)) || shown.equals(time(millis - 1000)));
    }

    /** mm:ss (or hh:mm:ss) of a time in milliseconds, as the clock shows it. */
    public static String time(long millis) {
        long s = millis / 1000;
        return s >= 3600 ? String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
    }

    /** The first shown view under root that shows exactly this text, or null. */
    public static TextView withText(View root, String text) {
        for (TextView view : Host.find(root, TextView.class, new ArrayList<TextView>())) {
            if (view.isShown() && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** The list of the screen's tab of this kind (its comments, its live story). */
    public static ListView tabList(FragmentActivity screen, Class<? extends Fragment> tab) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return Host.find(f.getView(), ListView.class, new ArrayList<ListView>()).get(0);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName() + " tab");
    }

    /** Each item of this kind in the list of the screen's tab of that kind, read as text, top to bottom. */
    public static <T> List<String> rows(FragmentActivity screen, Class<? extends Fragment> tab, Class<T> item, Function<T, String> text) {
        List<String> rows = new ArrayList<String>();
        ListView list = tabList(screen, tab);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.isInstance(list.getItemAtPosition(i))) {
                rows.add(text.apply(item.cast(list.getItemAtPosition(i))));
            }
        }
        return rows;
    }

    /** The comment form showing over the screen, or null. */
    public static SocialCommentDialog commentForm(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SocialCommentDialog && ((SocialCommentDialog) f).getDialog() != null && ((SocialCommentDialog) f).getDialog().isShowing()) {
                return (SocialCommentDialog) f;
            }
        }
        return null;
    }

    /** The alert dialog showing over the activity, or null. */
    public static AlertDialogFragment alert(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).getDialog() != null
                    && ((AlertDialogFragment) f).getDialog().isShowing()) {
                return (AlertDialogFragment) f;
            }
        }
        return null;
    }

    /** The alert dialog's title, or null when none shows. */
    public static String alertTitle(FragmentActivity activity) {
        AlertDialogFragment alert = alert(activity);
        return alert == null ? null : ((TextView) alert.getView().findViewById(R.id.txt_title)).getText().toString();
    }
}
