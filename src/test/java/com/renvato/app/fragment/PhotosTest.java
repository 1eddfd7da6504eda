package com.renvato.app.fragment;

import static com.renvato.MainScreen.openAtRegatta;
import static com.renvato.MainScreen.shown;
import static com.renvato.MainScreen.showsImage;
import static com.renvato.MainScreen.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.activity.PhotoViewerActivity;
import com.renvato.app.constants.Section;
import com.renvato.app.logic.Manager;

import java.util.List;

import org.junit.Test;

import stubs.host.Host;

/**
 * The PHOTOS section: each event's photos in collage groups, and the full-screen viewer.
 */
public class PhotosTest extends ServerTestSupport {

    @Test
    public void showsAnEventsPhotosAndPagesThroughThemFullScreen() throws Exception {
        Host host = new Host();
        NavActivity nav = openAtRegatta(host, Section.PHOTOS);

        // The Harbour Regatta's three photos: a group of one, then a group of two.
        final List<View> firsts = shown(nav, R.id.collage_group_item1);
        final List<View> seconds = shown(nav, R.id.collage_group_item2);
        assertEquals(2, firsts.size());
        assertEquals(1, seconds.size());
        host.runUntil(() -> showsImage(firsts.get(0)) && showsImage(firsts.get(1)) && showsImage(seconds.get(0)), 5000);

        seconds.get(0).performClick();
        host.run(1000);
        PhotoViewerActivity viewer = (PhotoViewerActivity) host.top();
        assertEquals("Photo 3 of 3", text(viewer, R.id.txt_title));
        assertEquals("Harbour Regatta, photo 3", text(viewer, R.id.txt_photo_title));

        // Upright, the photos page vertically: a swipe down shows the one before.
        swipe(host, viewer, 160, 100, 160, 400);
        assertEquals("Photo 2 of 3", text(viewer, R.id.txt_title));
        assertEquals("Harbour Regatta, photo 2", text(viewer, R.id.txt_photo_title));

        // Turned on its side, they page horizontally, full screen.
        host.rotate("land");
        host.run(1000);
        assertSame(viewer, host.top());
        assertTrue(viewer.findViewById(R.id.viewpager_horizontal).isShown());
        swipe(host, viewer, 400, 160, 50, 160);
        assertEquals("Photo 3 of 3", text(viewer, R.id.txt_title));
        swipe(host, viewer, 50, 160, 400, 160);
        swipe(host, viewer, 50, 160, 400, 160);
        assertEquals("Photo 1 of 3", text(viewer, R.id.txt_title));

        host.rotate("port");
        host.run(1000);
        viewer.findViewById(R.id.btn_close).performClick();
        host.run(500);
        assertSame(nav, host.top());

        // A page kept for an index the event list no longer reaches shows its empty text.
        PhotoFragment page = PhotoFragment.newInstance(Manager.getEventsManager().size());
        nav.getSupportFragmentManager().beginTransaction().add(page, null).commit();
        nav.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, ((ViewGroup) page.getView()).getChildAt(0).getVisibility());
    }

    private static String text(PhotoViewerActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }
}
