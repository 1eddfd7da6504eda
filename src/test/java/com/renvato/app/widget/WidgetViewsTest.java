/*
 * Builds each widget straight on a bare Robolectric activity, with no app screen around it, and
 * drives it in one of several ways: measuring with chosen specs, laying out, dispatching hand-made
 * touch events, drawing into bitmaps, or idling the main looper and the system clock. Each test
 * then checks a size, a scroll offset, a layout margin, a pixel, or the values passed to a
 * listener. The measureAndLayout helper gives every list the same exact 300 by 100 pixel frame.
 */
package com.renvato.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renvato.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import se.evrato.widget.CustomFontTextView;

/**
 * The widget folder's views that no screen reaches with the input below, measured, laid out,
 * touched and drawn on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own activity that
     * has already been through setup.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loginButtonTakesTheStyleItsThemeAttributeNames() {
        // Passing buttonStyle as the default style attribute must give the same text size as a
        // platform Button, and a CustomFontTextView given the same attribute must match as well.
        CustomFontLoginButton button = new CustomFontLoginButton(activity, null, android.R.attr.buttonStyle);
        assertEquals(new Button(activity, null, android.R.attr.buttonStyle).getTextSize(), button.getTextSize(), 0f);
        CustomFontTextView text = new CustomFontTextView(activity, null, android.R.attr.buttonStyle);
        assertEquals(button.getTextSize(), text.getTextSize(), 0f);
    }

    @Test
    public void foregroundImageShowsItsBorderAndANewForegroundAtOnceAndRedrawsWhenPressed() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/ic_launcher")
                .addAttribute(R.attr.bg_placeholder, "@drawable/bg_placeholder_photo")
                .addAttribute(R.attr.bg_border_only, "@drawable/btn_border_white").build();
        // With both a placeholder and a border attribute, the background is built as a state list.
        assertTrue(new ForeGroundImageView(activity, attrs).getBackground() instanceof StateListDrawable);

        ForeGroundImageView view = new ForeGroundImageView(activity);
        // The first draw uses a plain colour foreground. The foreground is then swapped for a
        // pressable drawable before the second draw.
        view.setForeGroundDrawable(new ColorDrawable(Color.BLACK));
        view.layout(0, 0, 100, 80);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        Drawable pressable = activity.getResources().getDrawable(R.drawable.btn_border_white);
        view.setForeGroundDrawable(pressable);
        view.draw(canvas);
        // Drawing gives the new foreground the view's full 100 by 80 bounds.
        assertEquals(new Rect(0, 0, 100, 80), pressable.getBounds());
        // The draw clears the dirty flag, so a dirty view after setPressed shows that the press
        // alone caused a redraw.
        assertFalse(view.isDirty());
        view.setPressed(true);
        assertTrue(view.isDirty());
    }

    @Test
    public void expandableViewTakesItsNewWidthWhenExpandedWithoutAnimation() {
        HorizontalExpandableView group = new HorizontalExpandableView(activity);
        View content = new View(activity);
        // The content asks for 200 pixels, but the fixed 50 by 40 layout params hold the group at
        // 50 until it is expanded.
        content.setMinimumWidth(200);
        group.addView(content);
        FrameLayout root = new FrameLayout(activity);
        root.addView(group, new FrameLayout.LayoutParams(50, 40));
        activity.setContentView(root);
        // Idling the looper lets the layout pass that setContentView requested actually run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(50, group.getWidth());

        // expand(0) must take effect at the next layout, so a single idle brings the group up to
        // the content's 200 pixels.
        group.expand(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(200, group.getWidth());
    }

    @Test
    public void liveIndicatorDrawsWithoutADurationInItsLayout() {
        // The attribute set is empty, so the layout gives no duration; the test passes as long as
        // draw does not throw.
        LiveIndicatorView view = new LiveIndicatorView(activity, Robolectric.buildAttributeSet().build());
        view.layout(0, 0, 20, 20);
        view.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
    }

    /** A drag that starts mid-list and reaches the top reports only its pull past the top. */
    @Test
    public void listReportsTheOverscrollFromWhereItReachedTheTop() {
        OverscrollListView2 list = new OverscrollListView2(activity);
        // Fifty rows with the selection at 20 place the list mid-way, far from the top.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(50, "row")));
        activity.setContentView(list);
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final List<Integer> pulls = new ArrayList<>();
        list.setOnOverscrollListener(new OverscrollListView2.OnOverscrollListener() {
            // Top pulls are recorded as positive and bottom pulls are negated, so the sign of each
            // entry shows its edge.
            @Override public void onOverscrollTop(int amount) { pulls.add(amount); }
            @Override public void onOverscrollBottom(int amount) { pulls.add(-amount); }
            @Override public void onOverscrollEnded() { }
        });

        long down = SystemClock.uptimeMillis();
        // The finger goes down at y 100 while the list is still mid-way.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Jumping to row 0 between the down and the moves means the top is reached during the
        // drag.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 120, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 200, 0));
        // The only entry is 100, the distance from the down point at y 100 to y 200. The move to
        // 120 adds nothing.
        assertEquals(Arrays.asList(100), pulls);
    }

    /**
     * Items of two view types: a child is offered back only for an item of its own type, a
     * child not offered back leaves the list, and a smaller data set pulls the selection in.
     */
    @Test
    public void photoListReusesChildrenByTypeAndKeepsItsSelectionOnAnItem() {
        final List<Integer> items = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public int getViewTypeCount() { return 2; }
            // The type is position modulo 2. getView takes it from the item's value, which equals
            // the position only while the items stay 0 to 3 in order.
            @Override public int getItemViewType(int position) { return position % 2; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                int type = items.get(position) % 2;
                if (convertView != null) {
                    // A recycled child must carry its item's type as its tag, so a child handed
                    // back for the wrong type fails here.
                    assertEquals(type, convertView.getTag());
                    return convertView;
                }
                View view = new PagedPhotoImageView(activity);
                view.setTag(type);
                return view;
            }
        };
        PagedDirectionalListView list = new PagedDirectionalListView(activity);
        list.setAdapter(adapter);
        list.setSelection(1);
        measureAndLayout(list);
        list.setSelection(2);
        // After selecting 2, all four items have a child.
        assertEquals(4, list.getChildCount());

        // Removing items 2 and 3 leaves two items, so the old selection of 2 is out of range.
        items.subList(2, 4).clear();
        adapter.notifyDataSetChanged();
        measureAndLayout(list);
        // The selection is pulled in to index 1, the last item left, and the two extra children
        // leave the list.
        assertEquals(1, list.getIntegerSelection());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void photoInAVerticalListHasItsBaseHeightUntilItsImageComes() {
        PagedPhotoImageView photo = new PagedPhotoImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.baseHeight, "120px").build());
        photo.setOrientation(1);
        photo.setOffset(0.5f);
        // With an unspecified height and no image yet, the photo measures at its 120-pixel base
        // height.
        photo.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(120, photo.getMeasuredHeight());
    }

    /** Over a few minutes the noise moves the alpha across much of its range (from 166 down). */
    @Test
    public void noiseImageAlphaWandersOverItsRange() {
        PerlinNoiseImageView view = new PerlinNoiseImageView(activity, Robolectric.buildAttributeSet().build());
        ColorDrawable image = new ColorDrawable(Color.WHITE);
        view.setImageDrawable(image);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The minimum starts at 255 and the maximum at 0, so the first reading sets both.
        int min = 255;
        int max = 0;
        // 2000 frames 100 ms apart make 200 seconds of clock time. The alpha is read back from the
        // drawable after each draw.
        for (int i = 0; i < 2000; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            view.onDraw(canvas);
            min = Math.min(min, image.getAlpha());
            max = Math.max(max, image.getAlpha());
        }
        // Across those frames the alpha must have moved by more than 25.
        assertTrue(min + " to " + max, max - min > 25);
    }

    /** A target set while the image rests after its flight is reached over another duration. */
    @Test
    public void flyingImageMovesToATargetSetAfterItsFlight() {
        View from = new View(activity);
        from.layout(0, 0, 40, 40);
        ColorDrawable image = new ColorDrawable(Color.RED);
        // The flight lasts 300 ms. Idling 500 ms leaves the image at rest before the new target is
        // set.
        int id = WindowLevelImageAnimation.animate(image, from, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowLevelImageAnimation.setTarget(id, new Rect(0, 100, 40, 140));
        // The drawable's callback is the view that carries it, and that view's FrameLayout margins
        // hold its position.
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) ((View) image.getCallback()).getLayoutParams();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms after the target is set, the top margin lies strictly between 0 and 100, so the
        // image moves rather than jumps.
        assertTrue("at " + at.topMargin, at.topMargin > 0 && at.topMargin < 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 400 ms in all, the image sits on the target's top of 100.
        assertEquals(100, at.topMargin);
    }

    /**
     * Native graphics mode really draws pixels, so getPixel shows what draw produced.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blurredImageDrawsABitmapSetAfterItsSize() {
        BluredImageView view = new BluredImageView(activity);
        view.layout(0, 0, 20, 20);
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The 10 by 10 bitmap is set only after the view has its 20 by 20 size.
        view.setBitmap(red);
        Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // A red corner pixel at (19, 19) shows the bitmap drawn past its own 10 pixels, across the
        // whole view.
        assertEquals(Color.RED, screen.getPixel(19, 19));
    }

    @Test
    public void progressBarInAScrollingParentIsItsRadiusHigh() {
        ProgressView bar = new ProgressView(activity);
        // An UNSPECIFIED height, as a scrolling parent would pass, leaves the bar to pick its own
        // height, which must be 5.
        bar.measure(MeasureSpec.makeMeasureSpec(160, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(5, bar.getMeasuredHeight());
    }

    @Test
    public void timelineHiddenHalfwayStaysHalfwayHowEverOftenItIsSet() {
        TimelineView timeline = new TimelineView(activity);
        timeline.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        timeline.layout(0, 0, timeline.getMeasuredWidth(), 100);
        // setVisibility(float) is a separate overload from View.setVisibility(int). Setting 0.5
        // twice must not add up: a 200-pixel-wide timeline stays at a scroll of -100, not -200.
        timeline.setVisibility(0.5f);
        timeline.setVisibility(0.5f);
        assertEquals(-timeline.getWidth() / 2, timeline.getScrollX());
        timeline.setVisibility(1f);
        // Full visibility brings the scroll back to 0.
        assertEquals(0, timeline.getScrollX());
    }

    private static void measureAndLayout(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 100);
    }
}
