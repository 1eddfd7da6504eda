/*
 * Covers the splash screen on a first start, with the intro video, and on a later start without
 * it. Before each test the API's file folder and response cache are emptied through reflection on
 * RedBullApi's static fields. Both tests use StubServer.DROP_ONCE_PROPERTY to have the server drop
 * one image request. The test then waits until NavActivity is on top and checks every event's
 * cached images and blurred background in the image manager.
 */
package com.renvato.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.VideoView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.RedBullApi;
import com.renvato.api.model.Event;
import com.renvato.app.graphics.ImageManager;
import com.renvato.app.logic.EventsManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Util;
import com.renvato.app.widget.ProgressView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import se.evrato.communicator.Communicator;
import stubs.host.Host;
import stubs.server.StubServer;

public class SplashActivityTest extends ServerTestSupport {

    /**
     * A start here finds no downloaded images, as after an install: the app's file folder and
     * response caches live on through the whole test run, so they are emptied.
     */
    @Before
    public void emptyCaches() {
        // listFiles returns null when the folder does not exist, so the loop checks for null
        // before indexing.
        File[] files = new File((String) ReflectionHelpers.getStaticField(RedBullApi.class, "FILE_EXTERNAL_CACHE_DIR")).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        ((Communicator) ReflectionHelpers.getStaticField(RedBullApi.class, "mCommunicator")).clearCache();
    }

    /**
     * The bundled images count as downloaded: no request for them goes out (the server would drop
     * it).
     */
    @Test
    public void firstStartPlaysTheIntroWhileImagesLoadAndBlurThenOpensTheMainScreen() throws Exception {
        String bundled = "/images/bg_101.png";
        // The system property names a path whose next request the stub server drops.
        System.setProperty(StubServer.DROP_ONCE_PROPERTY, bundled);
        Host host = new Host();
        Activity splash = host.launchApp();
        // 500 ms lets the video reach its start state before the checks.
        host.run(500);

        VideoView video = (VideoView) splash.findViewById(R.id.video);
        View skip = splash.findViewById(R.id.btn_skip);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Skipping hides the video at once; the main screen may appear only after the loading has
        // finished.
        skip.performClick();
        assertEquals(View.GONE, video.getVisibility());
        host.runUntil(() -> host.top() instanceof NavActivity, 30000);

        assertTrue(splash.isFinishing());
        // The loader shows full progress (1.0) once the splash screen finishes.
        assertEquals(1f, ((ProgressView) splash.findViewById(R.id.loader)).getProgress(), 0f);
        EventsManager events = Manager.getEventsManager();
        for (int i = 0; i < events.size(); i++) {
            Event event = events.getEventByIndex(i);
            for (String url : new String[] {event.getBgFormatted(), event.getFgFormatted(), event.getLogoFormatted()}) {
                // Each event's background, foreground and logo URL is looked up in the file cache
                // under its encoded form.
                assertTrue(url, RedBullApi.isFileCached(Util.encodeUrl(url)));
            }
            assertNotNull(Manager.getImageManager().get(i).bg_blurred);
        }
        // clearProperty returns the old value. If it is still the bundled path, no request
        // consumed the drop. Clearing it also keeps it from reaching later tests.
        assertEquals(bundled, System.clearProperty(StubServer.DROP_ONCE_PROPERTY));
    }

    /**
     * The intro plays on starts up to video_display_times only. An image request that fails (the
     * server drops it) is sent again, and the start goes on.
     */
    @Test
    public void laterStartSkipsTheIntroAndRetriesAFailedImageRequest() throws Exception {
        // A start count equal to video_display_times puts this start past the intro's limit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("startups", RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.video_display_times)).commit();
        String image = "/images/bg_105.png";
        System.setProperty(StubServer.DROP_ONCE_PROPERTY, image);

        Host host = new Host();
        Activity splash = host.launchApp();
        // The video never reaches the start state, and the skip button stays hidden.
        assertNotEquals(ShadowVideoView.START, shadowOf((VideoView) splash.findViewById(R.id.video)).getCurrentVideoState());
        assertEquals(View.GONE, splash.findViewById(R.id.btn_skip).getVisibility());
        host.runUntil(() -> host.top() instanceof NavActivity, 30000);

        // The property is gone, so the server dropped the first request for the image; a blurred
        // background for that event shows the request was sent again.
        assertNull(System.getProperty(StubServer.DROP_ONCE_PROPERTY));
        EventsManager events = Manager.getEventsManager();
        for (int i = 0; i < events.size(); i++) {
            if (events.getEventByIndex(i).getBgFormatted().endsWith(image)) {
                assertNotNull(Manager.getImageManager().get(i).bg_blurred);
            }
        }

        // A new load for an event whose blurred image is missing blurs the small one it kept.
        ImageManager images = Manager.getImageManager();
        // Removing both the blurred bitmap and the image container for index 0 forces the preload
        // below to rebuild them.
        images.get(0).bg_blurred = null;
        images.clearImageContainer(0);
        // A one-element array lets the callback lambda hand its bitmap back to the test.
        Bitmap[] blurred = new Bitmap[1];
        // The callback keeps only a bitmap of type BG_BLURRED, and leaves the slot as it was for
        // any other type.
        images.preloadImage(0, (index, type, bitmap) -> blurred[0] = type == ImageManager.ImageType.BG_BLURRED ? bitmap : blurred[0], true);
        host.runUntil(() -> blurred[0] != null, 5000);
    }
}
