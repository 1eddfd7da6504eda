package android.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renvato.app.adapter.ViewPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmoothVerticalViewPagerTest {

    private SmoothVerticalViewPager mPager;
    private final List<String> mEvents = new ArrayList<String>();
    /** offsets of the onPageScrolled calls since the last take(), as page + offset */
    private final List<Float> mScrolled = new ArrayList<Float>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mPager = new SmoothVerticalViewPager(activity);
        mPager.setAdapter(new ViewPagerAdapter<String>(activity, Arrays.asList("a", "b", "c", "d", "e")) {
            @Override
            public View getView(int position, View convertView) {
                TextView view = new TextView(mPager.getContext());
                view.setText(getItem(position));
                return view;
            }
        });
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                assertTrue(offset >= 0 && offset < 1);
                mScrolled.add(position + offset);
            }

            @Override
            public void onPageSelected(int position) {
                mEvents.add("selected " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mEvents.add("state " + state);
            }
        });
        // Before the first layout the item is only recorded, and reported as selected.
        mPager.setCurrentItem(2);
        activity.setContentView(mPager);
        settle();
    }

    @Test
    public void setCurrentItemPagesAndKeepsPagesWithinTheLimit() {
        assertEquals(Arrays.asList("selected 2"), takeEvents());
        assertEquals(Arrays.asList(2f), mScrolled);
        assertEquals("b c d", pageTexts());

        mPager.setCurrentItem(3);
        settle();
        assertEquals(Arrays.asList("state 2", "selected 3", "state 0"), takeEvents());
        assertRising(2f, 3f);
        assertEquals("c d e", pageTexts());

        mPager.setOffscreenPageLimit(3);
        mPager.setCurrentItem(0, false);
        settle();
        assertEquals(Arrays.asList("selected 0"), takeEvents());
        assertEquals(Arrays.asList(0f), mScrolled);
        assertEquals("a b c d", pageTexts());
    }

    @Test
    public void dragsPageDownAndBack() {
        takeEvents();
        mScrolled.clear();
        int h = mPager.getHeight();
        // A slow drag up over most of a page goes on to the next page.
        long down = SystemClock.uptimeMillis();
        mPager.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, 0.9f * h));
        for (int i = 1; i <= 10; i++) {
            mPager.dispatchTouchEvent(event(down, i * 100, MotionEvent.ACTION_MOVE, (0.9f - i * 0.08f) * h));
        }
        mPager.dispatchTouchEvent(event(down, 1100, MotionEvent.ACTION_UP, 0.1f * h));
        settle();
        assertEquals(Arrays.asList("state 1", "state 2", "selected 3", "state 0"), takeEvents());
        assertRising(2f, 3f);

        // A drag that begins with a MOVE far from its DOWN (as ListViewViewPager hands them on)
        // follows the finger from that MOVE on, without a jump.
        down = SystemClock.uptimeMillis();
        mPager.onTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, 100));
        mPager.onTouchEvent(event(down, 500, MotionEvent.ACTION_MOVE, 250));
        mPager.onTouchEvent(event(down, 1000, MotionEvent.ACTION_MOVE, 250 + 0.6f * h));
        assertEquals(2.4f, last(mScrolled), 0.01f);
        mPager.onTouchEvent(event(down, 1500, MotionEvent.ACTION_UP, 250 + 0.6f * h));
        settle();
        assertEquals(Arrays.asList("state 1", "state 2", "selected 2", "state 0"), takeEvents());
        assertEquals(2f, last(mScrolled), 0f);
    }

    private static MotionEvent event(long downTime, long after, int action, float y) {
        return MotionEvent.obtain(downTime, downTime + after, action, 100, y, 0);
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private List<String> takeEvents() {
        List<String> events = new ArrayList<String>(mEvents);
        mEvents.clear();
        return events;
    }

    /** The scroll offsets since the last check rise from one page to the next, ending there. */
    private void assertRising(float from, float to) {
        assertTrue(mScrolled.size() > 2);
        for (int i = 0; i < mScrolled.size(); i++) {
            float offset = mScrolled.get(i);
            assertTrue(offset >= from && offset <= to);
            assertTrue(i == 0 || offset >= mScrolled.get(i - 1));
        }
        assertEquals(to, last(mScrolled), 0f);
        mScrolled.clear();
    }

    private static float last(List<Float> values) {
        return values.get(values.size() - 1);
    }

    private String pageTexts() {
        mScrolled.clear();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < mPager.getChildCount(); i++) {
            texts.add(((TextView) mPager.getChildAt(i)).getText().toString());
        }
        Collections.sort(texts);
        return String.join(" ", texts);
    }
}
