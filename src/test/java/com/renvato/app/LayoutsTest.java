package com.renvato.app;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.activity.BaseActivity;
import com.renvato.app.logic.Manager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LayoutsTest extends ServerTestSupport {

    /**
     * Every layout, inflated into a parent (for merge roots) by a screen of the app's theme, whose
     * inflater also hosts the fragment tags. The events are loaded first, as the splash does before
     * the main screen, whose overview sizes its caches by them.
     */
    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        Manager.getEventsManager().update(null);
        waitFor(() -> Manager.getEventsManager().size() > 0);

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
