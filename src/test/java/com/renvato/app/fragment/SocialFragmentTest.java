/*
 * Tests the comment tab of a broadcast screen against the stub server, with a viewer already set
 * as logged in. Before each test the event's comments are read from the server, and after it they
 * are posted back, so comments one test posts are gone for the next. openComments gets the app to
 * the comment tab, and comments() reads what the list shows. Every test advances the app only
 * through Host.run or Host.runUntil, so timing assertions depend on those calls.
 */
package com.renvato.app.fragment;

import static com.renvato.app.activity.BroadcastScreens.alertTitle;
import static com.renvato.app.activity.BroadcastScreens.commentForm;
import static com.renvato.app.activity.BroadcastScreens.rows;
import static com.renvato.app.activity.BroadcastScreens.tabList;
import static com.renvato.app.activity.BroadcastScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Comment;
import com.renvato.api.model.User;
import com.renvato.app.activity.BaseBroadcastActivity;
import com.renvato.app.activity.BroadcastScreens;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.logic.Manager;
import com.renvato.app.logic.UserManager;
import com.renvato.app.util.Util;
import com.renvato.app.widget.video.player.PlayVideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.host.Host;

public class SocialFragmentTest extends ServerTestSupport {

    private String mComments;

    /** The replay's comments as the server has them, to be put back after the test. */
    @Before
    public void keepComments() throws Exception {
        mComments = BroadcastScreens.field(105, "comments");
    }

    @After
    public void restoreComments() throws Exception {
        // Sends the saved value back to the stub server's event endpoint for event 105.
        post("stub/event/105", mComments);
    }

    @Test
    public void aPostedCommentShowsAtOnceComesBackOnceAndItsTimeSeeksTheReplay() throws Exception {
        Host host = new Host();
        BaseBroadcastActivity screen = openComments(host, 105);
        // Host.find collects every PlayVideoView under the window's decor view, and the test takes
        // the first one.
        PlayVideoView video = Host.find(screen.getWindow().getDecorView(), PlayVideoView.class, new ArrayList<PlayVideoView>()).get(0);
        // The replay's comments are ten minutes in and later.
        assertEquals(List.of(), comments(screen));
        // A comment's time is in whole seconds: the viewer comments half-way through one.
        host.runUntil(() -> video.getCurrentPosition() > 2000 && video.getCurrentPosition() % 1000 >= 500, 5000);

        withText(tabList(screen, SocialFragment.class), "Add a comment").performClick();
        host.run(1500);
        // The view is taken once, so later lookups go to this form even after it closes.
        View form = commentForm(screen).getView();
        // Opening the form pauses the replay.
        assertFalse(video.isPlaying());
        // The form holds the screen upright; closed, the screen follows the device again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        // Read after the pause, so the form's time label must show exactly this position.
        long at = video.getCurrentPosition();
        assertEquals("Kim Berg", ((TextView) form.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(Util.stringForTime(at), ((TextView) form.findViewById(R.id.txt_time)).getText().toString());
        host.runUntil(() -> ((ImageView) form.findViewById(R.id.img_profile)).getDrawable() != null, 5000);

        ((EditText) form.findViewById(R.id.txt_text)).setText("Clean line");
        form.findViewById(R.id.btn_post).performClick();
        // A closed form makes commentForm return null; the extra 100 ms lets the list refresh.
        host.runUntil(() -> commentForm(screen) == null, 5000);
        host.run(100);
        assertEquals(List.of("Kim Berg: Clean line"), comments(screen));
        assertTrue(video.isPlaying());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());

        // Another viewer comments two seconds further on; the polls bring it, and the posted one
        // back, each shown once.
        post("rest/post-comment", "{\"event_id\": 105, \"user_type\": \"facebook\", \"user_name\": \"Ana Lima\", \"text\": \"Nice\","
                + " \"video_player_timestamp\": " + (video.getCurrentPosition() / 1000 + 2) + "}");
        // The other viewer's timestamp is in whole seconds, two past the current one. The test
        // waits up to 15 s for it to show, then runs 7 s more so that later polls would have shown
        // any duplicate.
        host.runUntil(() -> comments(screen).size() > 1, 15000);
        host.run(7000);
        assertEquals(List.of("Ana Lima: Nice", "Kim Berg: Clean line"), comments(screen));

        // Labels carry whole seconds, so the position is truncated first: at 2600 ms the label
        // reads the time for 2000 ms.
        withText(tabList(screen, SocialFragment.class), Util.stringForTime(at / 1000 * 1000)).performClick();
        host.run(100);
        // With at = 2600, the replay must land within 300 ms of 2000 + 500 = 2500 ms, so strictly
        // between 2200 and 2800 ms.
        assertTrue(String.valueOf(video.getCurrentPosition()), Math.abs(video.getCurrentPosition() - (at / 1000 * 1000 + 500)) < 300);
    }

    @Test
    public void aFailedPostShowsTheErrorDialogAndLogoutForgetsTheUser() throws Exception {
        Host host = new Host();
        BaseBroadcastActivity screen = openComments(host, 101);
        withText(tabList(screen, SocialFragment.class), "Add a comment").performClick();
        host.run(500);
        View form = commentForm(screen).getView();

        form.findViewById(R.id.btn_post).performClick();
        // Posting an empty form for event 101 must end in an alert titled "Connection error".
        host.runUntil(() -> alertTitle(screen) != null, 5000);
        assertEquals("Connection error", alertTitle(screen));
        // The alert is closed through its Close button before logout is tried.
        withText(BroadcastScreens.alert(screen).getView(), "Close").performClick();
        host.run(500);

        form.findViewById(R.id.btn_logout).performClick();
        host.run(1000);
        assertFalse(Manager.getUserManager().isLoggedIn());
        // A newly built UserManager must also have no current user, not only the one Manager
        // holds.
        assertNull(new UserManager().getCurrentUser());
        // The form then offers the login button instead of the user.
        assertNotNull(withText(form, "Log in with Facebook"));
    }

    /** Starts the app with a viewer who logged in on an earlier start, opens the event and swipes to its comments. */
    private static BaseBroadcastActivity openComments(Host host, int eventId) throws Exception {
        NavActivity nav = startToMainScreen(host);
        User user = new User();
        user.setFullName("Kim Berg");
        user.setUserName("kimberg");
        user.setUserType("facebook");
        user.setAccessToken("token");
        user.setImageUrl("http://localhost:8765/graph/kimberg/picture");
        // The user is set after the main screen is up but before the broadcast opens, so the
        // comment form starts logged in.
        Manager.getUserManager().setCurrentUser(user);
        BaseBroadcastActivity screen = BroadcastScreens.openBroadcast(host, nav, eventId);
        // One swipe left on the broadcast's pager brings up the comment tab.
        BroadcastScreens.swipeLeft(host, screen.findViewById(R.id.viewpager));
        return screen;
    }

    /** "author: text" of the comments in the list, top to bottom. */
    private static List<String> comments(FragmentActivity screen) {
        // rows maps each Comment in SocialFragment's list through the given function, in list
        // order.
        return rows(screen, SocialFragment.class, Comment.class, comment -> comment.getAuthor() + ": " + comment.getText());
    }
}
