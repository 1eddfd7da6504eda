package com.renvato.app;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.renvato.R;
import com.renvato.app.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Every layout, inflated into a parent (for merge roots) by a screen of the app's theme, whose
     * inflater also hosts the fragment tags.
     */
    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failed = new ArrayList<String>();

        for (Field layout : R.layout.class.getFields()) {
            try {
                inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                failed.add(layout.getName() + ": " + e + (e.getCause() != null ? " / " + e.getCause() : ""));
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
