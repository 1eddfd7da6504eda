/*
 * Opens a feed story's read-more page in WebActivity. It drives the ShadowWebView's history and
 * progress callbacks to check the back, forward and reload buttons, the share dialog's two outside
 * intents, and how back behaves. A second test launches the page with an empty URL and expects it
 * to close.
 */
package com.renvato.app.activity;

import static com.renvato.MainScreen.openAtRegatta;
import static com.renvato.MainScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.constants.Section;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.host.Host;

/**
 * The web page a story's "read more" opens: its controls, the share dialog and back.
 */
public class WebActivityTest extends ServerTestSupport {

    /**
     * Both addresses are on the stub server; LINK stands for a link followed from PAGE.
     */
    private static final String PAGE = "http://localhost:8765/results/101";
    private static final String LINK = "http://localhost:8765/results/101/heat/2";

    @Test
    public void browsesTheStorysPageAndSharesIt() throws Exception {
        Host host = new Host();
        NavActivity nav = openAtRegatta(host, Section.FEED);
        // The story must be expanded before its read-more text can be tapped.
        shown(nav, R.id.btn_expand).get(0).performClick();
        host.run(500);
        shown(nav, R.id.txt_read_more).get(0).performClick();
        host.run(500);

        WebActivity web = (WebActivity) host.top();
        WebView view = (WebView) web.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(view);
        assertEquals(PAGE, page.getLastLoadedUrl());
        // Before any load finishes the history is empty, so back is disabled.
        assertFalse(web.findViewById(R.id.btn_prev).isEnabled());

        // The page loads, and the user follows a link in it.
        page.pushEntryToHistory(PAGE);
        page.pushEntryToHistory(LINK);
        // Reporting 100% progress tells the page its load finished, which refreshes the enabled
        // state of the buttons.
        page.getWebChromeClient().onProgressChanged(view, 100);
        assertTrue(web.findViewById(R.id.btn_prev).isEnabled());
        assertFalse(web.findViewById(R.id.btn_next).isEnabled());
        web.findViewById(R.id.btn_prev).performClick();
        // After going back the load is reported again, so forward becomes enabled.
        page.getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(PAGE, view.getUrl());
        assertTrue(web.findViewById(R.id.btn_next).isEnabled());
        web.findViewById(R.id.btn_next).performClick();
        assertEquals(LINK, view.getUrl());
        web.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, page.getReloadInvocations());

        // Share: open the page in the browser, or share its address.
        web.findViewById(R.id.btn_share).performClick();
        host.run(500);
        Dialog share = ShadowDialog.getLatestDialog();
        // The dialog's view ID is used as it is spelled in the layout.
        share.findViewById(R.id.btn_open_in_broswer).performClick();
        host.run(500);
        share.findViewById(R.id.btn_share).performClick();
        host.run(500);
        // Both intents carry LINK, the URL the view is at after going forward. The second is a
        // chooser wrapping an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(2, host.outsideIntents().size());
        assertEquals(Intent.ACTION_VIEW, host.outsideIntents().get(0).getAction());
        assertEquals(LINK, host.outsideIntents().get(0).getDataString());
        Intent shared = host.outsideIntents().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(LINK, shared.getStringExtra(Intent.EXTRA_TEXT));
        share.findViewById(R.id.btn_dismiss).performClick();

        // Back walks the page history first, then closes the page.
        web.onBackPressed();
        host.run(500);
        assertSame(web, host.top());
        assertEquals(PAGE, view.getUrl());
        // With nothing left to go back to, the second press finishes the screen and the main
        // screen is on top again.
        web.onBackPressed();
        host.run(500);
        assertSame(nav, host.top());
    }

    @Test
    public void closesWithoutAUrl() throws Exception {
        Host host = new Host();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("extra_url", ""));
        host.run(500);
        // With an empty URL the screen finishes itself within 500 ms, so no activity is left on
        // top.
        assertEquals(null, host.top());
    }
}
