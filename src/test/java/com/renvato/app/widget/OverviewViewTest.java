package com.renvato.app.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.renvato.MainScreen;
import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.app.activity.NavActivity;
import com.renvato.app.constants.Section;
import com.renvato.app.graphics.ImageManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.widget.util.TouchSim;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.evrato.widget.BetterTextView;
import se.evrato.widget.CustomFontTextView;
import se.evrato.widget.FixedAspectRatioFrameLayout;
import se.evrato.widget.FixedAspectRatioImageView;
import stubs.host.Host;

public class OverviewViewTest extends ServerTestSupport {

    /**
     * Swiping right from the events shows the overview, a list of one row per event: the first row
     * at its top, the last one above the footer at its end. Tapping a row zooms into that event on
     * the events section. Coming from the second event, the list shows from its top, as that row
     * fits in the upper half.
     */
    @Test
    public void everyEventIsARowAndTappingOneZoomsIntoThatEvent() throws Exception {
        Host host = new Host();
        NavActivity nav = startToMainScreen(host);
        OverviewView overview = (OverviewView) nav.findViewById(R.id.overviewview);
        int footer = nav.getResources().getDrawable(R.drawable.ic_banner).getIntrinsicHeight();

        toOverviewAndTap(host, nav, overview, overview.getHeight(), 10);
        assertEquals(0, Manager.getActionManager().getCurrentIndex());

        MainScreen.swipeEvent(host, nav, true);
        assertEquals(1, Manager.getActionManager().getCurrentIndex());
        toOverviewAndTap(host, nav, overview, 0, 10);
        assertEquals(0, Manager.getActionManager().getCurrentIndex());

        toOverviewAndTap(host, nav, overview, -3 * overview.getHeight(), overview.getHeight() - footer - 10);
        assertEquals(Manager.getEventsManager().size() - 1, Manager.getActionManager().getCurrentIndex());
    }

    /**
     * The library's text and ratio views as code or a layout makes them: all-caps turns text
     * already set, a text view given a style with no size keeps the platform's, a ratio view
     * without a ratio measures as its plain kind, one with a ratio keeps it in any parent, and an
     * image from the layout gets the border, not the placeholder.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void textAndRatioViewsShowAsMade() {
        Context context = RuntimeEnvironment.getApplication();
        BetterTextView caps = new BetterTextView(context);
        caps.setText("Harbour Regatta");
        caps.setAllCaps(true);
        caps.measure(0, 0);
        assertEquals("HARBOUR REGATTA", caps.getLayout().getText().toString());
        CustomFontTextView sized = new CustomFontTextView(context);
        sized.setTextAppearance(context, android.R.style.Widget_TextView);
        assertEquals(new TextView(context).getTextSize(), sized.getTextSize(), 0f);

        int width = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        View frame = new FixedAspectRatioFrameLayout(context);
        frame.measure(width, height);
        assertEquals(200, frame.getMeasuredHeight());
        View image = new FixedAspectRatioImageView(context);
        image.measure(width, height);
        assertEquals(200, image.getMeasuredHeight());

        frame = new FixedAspectRatioFrameLayout(context, Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "16:9").build());
        frame.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(180, frame.getMeasuredHeight());
        image = new FixedAspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/ic_banner")
                .addAttribute(R.attr.bg_placeholder, "@color/backdrop").addAttribute(R.attr.bg_border_only, "@color/white").build());
        assertEquals(context.getResources().getColor(R.color.white), ((ColorDrawable) image.getBackground()).getColor());
    }

    /**
     * A row's logo column shows the blurred background down to the row's bottom, also when the
     * blurred bitmap is smaller than the sharp one.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowsLogoColumnIsBlurredToItsBottom() throws Exception {
        OverviewView overview = (OverviewView) startToMainScreen(new Host()).findViewById(R.id.overviewview);
        ImageManager.ImageContainer images = Manager.getImageManager().new ImageContainer();
        images.bg_small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        images.bg_small.eraseColor(Color.RED);
        images.bg_blurred = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        images.bg_blurred.eraseColor(Color.GREEN);
        images.width = 200;
        images.height = 100;
        Bitmap row = Bitmap.createBitmap(overview.getWidth(), 100, Bitmap.Config.ARGB_8888);
        overview.setProgress(0.5f);
        overview.drawEvent(new Canvas(row), images, Manager.getEventsManager().getEventByIndex(0), 0, 100, 100, overview.getWidth(), 0);
        assertEquals(row.getPixel(50, 2), row.getPixel(50, 97));
    }

    /** Swipes to the overview, drags its list by the given distance (if any) and taps at the given height. */
    private static void toOverviewAndTap(Host host, NavActivity nav, OverviewView overview, int drag, int y) throws Exception {
        View sections = nav.findViewById(R.id.pager);
        new TouchSim.Builder().swipe(sections.getWidth() * 3 / 4, 0, 200, new LinearInterpolator()).start(sections, 10, sections.getHeight() / 2);
        host.run(1500);
        assertEquals(Section.OVERVIEW, Manager.getActionManager().getCurrentSection());
        assertEquals(View.VISIBLE, overview.getVisibility());

        if (drag != 0) {
            new TouchSim.Builder().swipe(0, drag, 300, new LinearInterpolator()).start(overview, overview.getWidth() / 2, drag > 0 ? 0 : overview.getHeight());
            host.run(2000);
        }
        long now = SystemClock.uptimeMillis();
        overview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, overview.getWidth() / 2, y, 0));
        overview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, overview.getWidth() / 2, y, 0));
        host.run(1500);
        assertEquals(Section.EVENTS, Manager.getActionManager().getCurrentSection());
        assertEquals(View.GONE, overview.getVisibility());
    }
}
