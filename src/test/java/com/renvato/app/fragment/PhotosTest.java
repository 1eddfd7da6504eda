package com.renvato.app.fragment;

import static com.renvato.MainScreen.openAtRegatta;
import static com.renvato.MainScreen.shown;
import static com.renvato.MainScreen.showsImage;
import static com.renvato.MainScreen.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Photo;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.activity.PhotoViewerActivity;
import com.renvato.app.constants.Section;
import com.renvato.app.logic.Manager;

import java.util.List;

import org.junit.Test;

import se.evrato.adapter.SupportArrayAdapter;
import se.evrato.util.NewImageLoader;
import se.evrato.widget.CollageListView;
import stubs.host.Host;
import stubs.server.StubServer;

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

        // A shown photo is cached: loading it again without a view reports it finished at once.
        final Bitmap[] loaded = new Bitmap[1];
        new NewImageLoader.Loader().cache().setImageUrl((String) firsts.get(0).getTag()).setEventListener(new NewImageLoader.EventAdapter() {
            @Override
            public void onFinished(ImageView view, String url, Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        }).load();
        assertNotNull(loaded[0]);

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

    /**
     * The collage follows its photos: in reverse order the last photo shows and answers a tap first,
     * one more photo adds a row, and fewer photos take rows away again.
     */
    @Test
    public void theCollageFollowsTheOrderAndNumberOfItsPhotos() throws Exception {
        Host host = new Host();
        NavActivity nav = openAtRegatta(host, Section.PHOTOS);
        View first = shown(nav, R.id.collage_group_item1).get(0);
        while (!(first instanceof CollageListView)) {
            first = (View) first.getParent();
        }
        CollageListView collage = (CollageListView) first;
        SupportArrayAdapter<Photo> photos = new SupportArrayAdapter<Photo>(nav, 0);
        for (String image : new String[] {"photo", "photo", "thumb"}) {
            Photo photo = new Photo();
            photo.setUrl(StubServer.BASE_URL + "images/" + image + ".png");
            photos.add(photo);
        }
        final Photo[] tapped = new Photo[1];
        collage.setOnPhotoClickListener((view, photo, position) -> tapped[0] = photo);
        collage.setAdapter(photos);
        collage.setOrder(CollageListView.Order.REVERSE);
        host.run(500);

        View top = shown(nav, R.id.collage_group_item1).get(0);
        assertEquals(StubServer.BASE_URL + "images/thumb.png", top.getTag());
        top.performClick();
        assertSame(photos.getItem(2), tapped[0]);

        // A header and a footer, with rows of one, two and three photos.
        photos.add(new Photo());
        host.run(500);
        assertEquals(5, collage.getCount());
        photos.remove(photos.getItem(3));
        photos.remove(photos.getItem(2));
        host.run(500);
        assertEquals(4, collage.getCount());
    }

    private static String text(PhotoViewerActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }
}
