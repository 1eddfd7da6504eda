/*
 * Both tests start logged out on replay event 105 with the comment form open, then tap its
 * Facebook login button. The first test checks the returned user in three places: in Manager's
 * shared user manager, in a newly built UserManager, and in the form with its profile picture. It
 * then posts a comment timed just ahead of the player and waits for the screen to show it. The
 * second holds async tasks back so the login is still fetching when back is pressed. It expects a
 * login error and a user still logged out. The commentForm helper only finds the form after
 * openCommentForm has tapped it open.
 */
package com.renvato.app.activity;

import static com.renvato.app.activity.BroadcastScreens.alertTitle;
import static com.renvato.app.activity.BroadcastScreens.commentForm;
import static com.renvato.app.activity.BroadcastScreens.tabList;
import static com.renvato.app.activity.BroadcastScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.User;
import com.renvato.app.fragment.SocialFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.logic.UserManager;
import com.renvato.app.widget.video.player.PlayVideoView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.host.Host;

public class FacebookLoginActivityTest extends ServerTestSupport {

    @Test
    public void theFacebookLoginReturnsTheUserWhoStaysLoggedInOnTheNextStart() throws Exception {
        Host host = new Host();
        BroadcastActivity screen = openCommentForm(host);

        withText(commentForm(screen).getView(), "Log in with Facebook").performClick();
        host.run(1000);
        assertTrue(host.top() == screen);

        User user = Manager.getUserManager().getCurrentUser();
        assertEquals("Local User", user.getFullName());
        assertEquals("localuser", user.getUserName());
        assertEquals("facebook", user.getUserType());
        assertEquals("local-localuser", user.getAccessToken());
        assertNotNull(withText(commentForm(screen).getView(), "Local User"));
        host.runUntil(() -> ((ImageView) commentForm(screen).getView().findViewById(R.id.img_profile)).getDrawable() != null, 5000);

        // A new UserManager, not Manager's shared one, must find the same user, as the app would
        // on its next start.
        User stored = new UserManager().getCurrentUser();
        assertEquals("Local User", stored.getFullName());
        assertEquals("local-localuser", stored.getAccessToken());

        // Back from the login, the comments follow the replay again: one two seconds on shows.
        withText(commentForm(screen).getView(), "Cancel").performClick();
        // The event's comments are saved first, as the body that field builds. The finally block
        // posts them back so the server's event is left as it was, even if the wait times out.
        String comments = BroadcastScreens.field(105, "comments");
        PlayVideoView video = Host.find(screen.getWindow().getDecorView(), PlayVideoView.class, new ArrayList<PlayVideoView>()).get(0);
        // The timestamp is in seconds, two past the player's position in milliseconds. At 7400 ms
        // it is 7 + 2 = 9, so the comment is due only once the replay plays on.
        post("rest/post-comment", "{\"event_id\": 105, \"user_type\": \"facebook\", \"user_name\": \"Ana Lima\", \"text\": \"Nice\","
                + " \"video_player_timestamp\": " + (video.getCurrentPosition() / 1000 + 2) + "}");
        try {
            // The wait runs up to 15 s of app time, well past the two seconds of playback the
            // comment is ahead.
            host.runUntil(() -> withText(screen.getWindow().getDecorView(), "Nice") != null, 15000);
        } finally {
            post("stub/event/105", comments);
        }
    }

    @Test
    public void backingOutOfTheLoginLeavesTheUserLoggedOutWithTheLoginError() throws Exception {
        Host host = new Host();
        BroadcastActivity screen = openCommentForm(host);
        // Facebook is still fetching the user when the viewer backs out.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        try {
            withText(commentForm(screen).getView(), "Log in with Facebook").performClick();
            // Only 100 ms: enough for the login activity to come on top, while the held work stays
            // unrun.
            host.run(100);
            assertTrue(host.top() instanceof FacebookLoginActivity);
            host.top().onBackPressed();
            host.run(500);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertTrue(host.top() == screen);
        assertEquals("Login error", alertTitle(screen));
        assertFalse(Manager.getUserManager().isLoggedIn());
        assertNotNull(withText(commentForm(screen).getView(), "Log in with Facebook"));
    }

    /** Opens the replay's comments and taps "Add a comment", logged out. */
    private static BroadcastActivity openCommentForm(Host host) throws Exception {
        // Clearing the user first means the form offers the login button whatever an earlier test
        // stored.
        Manager.getUserManager().setCurrentUser(null);
        BroadcastActivity screen = (BroadcastActivity) BroadcastScreens.openBroadcast(host, startToMainScreen(host), 105);
        // The comments sit on the pager's next page. One swipe brings the SocialFragment tab's
        // list into view before its row is tapped.
        BroadcastScreens.swipeLeft(host, screen.findViewById(R.id.viewpager));
        withText(tabList(screen, SocialFragment.class), "Add a comment").performClick();
        host.run(500);
        return screen;
    }
}
