/*
 * Launches the app on a later start and checks the new-version notice. When the stub store reports
 * 1.1 the notice shows, and Update closes it and sends a view intent for the app's market page.
 * The notice is found through its AlertDialogFragment class-name tag and is absent on the next
 * NavActivity launch.
 */
package com.renvato.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.dialog.AlertDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

public class NewVersionNoticeTest extends ServerTestSupport {

    /**
     * The store page says 1.1 and 1.0 is installed: the notice shows once, and Update asks to open
     * the app's store page.
     */
    @Test
    public void newStoreVersionIsNoticedOnceAndUpdateAsksForTheStorePage() throws Exception {
        // Stores a start count of 5 in the default preferences before launch, so the start is not
        // treated as a first one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startups", 5).commit();
        Host host = new Host();
        host.launchApp();
        // Waits up to 30000 ms of host time until the main screen is on top and the notice
        // fragment has been added.
        host.runUntil(() -> host.top() instanceof NavActivity && notice((NavActivity) host.top()) != null, 30000);
        NavActivity nav = (NavActivity) host.top();

        DialogFragment notice = notice(nav);
        assertEquals(nav.getString(R.string.dialog_new_version_title), ((TextView) notice.getView().findViewById(R.id.txt_title)).getText().toString());
        assertTrue(((TextView) notice.getView().findViewById(R.id.txt_description)).getText().toString().contains("1.1"));

        notice.getView().findViewById(R.id.btn_update).performClick();
        host.run(500);
        assertNull(notice(nav));
        // The store intent is the last one the host saw leave the app.
        Intent store = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renvato", store.getDataString());

        // A second main screen, given 3000 ms, must not show the notice again.
        NavActivity again = (NavActivity) host.launch(new Intent(nav, NavActivity.class));
        host.run(3000);
        assertNull(notice(again));
    }

    /**
     * Returns null when no AlertDialogFragment is attached under its class-name tag.
     */
    private static DialogFragment notice(NavActivity nav) {
        return (DialogFragment) nav.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName());
    }
}
