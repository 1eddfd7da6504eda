package com.renvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.renvato.R;
import com.renvato.app.activity.BaseActivity;
import com.renvato.app.logic.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Every layout, inflated into a parent (for merge roots) by a screen of the app's theme, whose
     * inflater also hosts the fragment tags. The events are loaded first, as the splash does before
     * the main screen, whose overview sizes its caches by them.
     */
    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        StubServer.start();
        Manager.getEventsManager().update(null);
        long end = System.currentTimeMillis() + 10000;
        while (Manager.getEventsManager().size() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(Manager.getEventsManager().size() > 0);

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failed = new ArrayList<String>();

        for (Field layout : R.layout.class.getFields()) {
            try {
                inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(layout.getName() + ": " + cause);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
