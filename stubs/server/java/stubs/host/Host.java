// Part of the Android host (stubs/, own code) that runs the app under Robolectric for the start and
// the tests: the main looper run as on a device, where every task takes a little time and the
// windows are drawn frame by frame.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.time.Duration;

import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

public final class Host {
	/** App time a task of the main looper takes. */
	private static final Duration TASK_TIME = Duration.ofNanos(200000);
	/** App time that passes for each millisecond of real time given to background threads. */
	private static final long APP_MILLIS_PER_REAL_MILLI = 10;
	private static final long FRAME_MILLIS = 16;

	private Host() {
	}

	/**
	 * Runs the main looper for the given app time. Unlike ShadowLooper.idleFor, the clock moves on
	 * while tasks run, so a task that reposts itself without delay (as TouchSim does) makes progress
	 * instead of holding the looper; background threads get real time to answer meanwhile.
	 */
	public static void run(long millis) throws InterruptedException {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + millis;
		long slept = SystemClock.uptimeMillis();
		long frame = SystemClock.uptimeMillis();
		while (SystemClock.uptimeMillis() < end) {
			long next = looper.getNextScheduledTaskTime().toMillis();
			long now = SystemClock.uptimeMillis();
			if (now - frame >= FRAME_MILLIS) {
				drawFrame();
				frame = now;
			} else if (next != 0 && next <= now) {
				looper.runOneTask();
				ShadowSystemClock.advanceBy(TASK_TIME);
			} else {
				ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(Math.min(next == 0 ? end : next, end), frame + FRAME_MILLIS) - now));
			}
			if (SystemClock.uptimeMillis() - slept >= APP_MILLIS_PER_REAL_MILLI) {
				Thread.sleep(1);
				slept = SystemClock.uptimeMillis();
			}
		}
	}

	/**
	 * Draws every window that shows, as the display does each frame: views that animate from
	 * onDraw move on.
	 */
	public static void drawFrame() {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			if (root != null && root.getVisibility() == View.VISIBLE && root.getWidth() > 0 && root.getHeight() > 0) {
				root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}
}
