// The Android host's part (stubs/, own code) for the start and the tests, over Robolectric: the
// main looper runs as on a device, where every task takes a little time and the windows are drawn
// frame by frame; the activities the app asks for are started, finished ones closed and their
// results handed back; a started intro clip plays for its length.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
	/** The intro clips in res/raw last this long; other media the app opens too. */
	public static final int CLIP_MILLIS = 2000;
	/** App time a task of the main looper takes. */
	private static final Duration TASK_TIME = Duration.ofNanos(200000);
	/** App time that passes for each millisecond of real time given to background threads. */
	private static final long APP_MILLIS_PER_REAL_MILLI = 10;
	private static final long FRAME_MILLIS = 16;
	private static final long STEP_MILLIS = 50;
	/** The display every window is drawn to; a window larger than it gets a larger one. */
	private static Bitmap sFrame;

	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	/** For an activity started for a result: the activity that asked, and the intent it sent. */
	private final Map<Activity, Object[]> mCallers = new IdentityHashMap<Activity, Object[]>();
	private final Map<VideoView, Long> mPlaying = new IdentityHashMap<VideoView, Long>();
	private final List<Intent> mOutside = new ArrayList<Intent>();

	public Host() {
		// Every media source the app opens is there, as on a device.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 100));
	}

	/** Starts the app from its launcher. */
	public Activity launchApp() {
		return launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** Starts the activity the intent names, over the ones already started, and returns it. */
	public Activity launch(Intent intent) {
		for (ActivityController<? extends Activity> c : mActivities) {
			if (!c.get().isFinishing()) {
				c.pause().stop();
			}
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			mActivities.add(controller);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Turns the device ("land" or "port"): the activity on top gets the new configuration as the system hands it over. */
	public void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		mActivities.get(mActivities.size() - 1).configurationChange();
	}

	/** What the app asked to open outside itself (store page, browser, share), not followed. */
	public List<Intent> outsideIntents() {
		return mOutside;
	}

	/** The activity on top, or null once the app has closed. */
	public Activity top() {
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
	}

	/**
	 * Lets the app run for the given app time: the main looper with the clock, the intro clip,
	 * and the activities it starts or finishes.
	 */
	public void run(long millis) throws InterruptedException {
		for (long done = 0; done < millis && top() != null; done += STEP_MILLIS) {
			idle(Math.min(STEP_MILLIS, millis - done));
			playVideos();
			follow();
		}
	}

	/** Runs until the condition holds, failing after the given app time. */
	public void runUntil(java.util.concurrent.Callable<Boolean> condition, long maxMillis) throws Exception {
		for (long done = 0; !condition.call(); done += STEP_MILLIS) {
			if (done > maxMillis) {
				throw new AssertionError("The app did not get there within " + maxMillis + " ms of app time");
			}
			run(STEP_MILLIS);
		}
	}

	/** Opens what the app asked to open, and closes what finished, handing back its result. */
	private void follow() {
		Activity top = top();
		ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() == null) {
			mOutside.add(next);
		} else if (next != null) {
			Activity started = launch(next);
			if (forResult != null && forResult.intent == next) {
				shadowOf(top).getNextStartedActivityForResult();
				mCallers.put(started, new Object[] {top, next});
			}
		}
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			Activity activity = mActivities.get(i).get();
			if (activity.isFinishing()) {
				mActivities.remove(i).pause().stop().destroy();
				Object[] caller = mCallers.remove(activity);
				if (i == mActivities.size() && i > 0) {
					if (caller != null) {
						shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
								shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					}
					mActivities.get(i - 1).restart().resume();
				}
			}
		}
	}

	/** The device's media engine for VideoView: a started clip plays for its length, then completes. */
	private void playVideos() {
		if (top() == null) {
			return;
		}
		for (VideoView v : find(top().getWindow().getDecorView(), VideoView.class, new ArrayList<VideoView>())) {
			ShadowVideoView video = shadowOf(v);
			if (video.getCurrentVideoState() != ShadowVideoView.START) {
				mPlaying.remove(v);
			} else if (!mPlaying.containsKey(v)) {
				mPlaying.put(v, SystemClock.uptimeMillis());
			} else if (SystemClock.uptimeMillis() - mPlaying.get(v) >= CLIP_MILLIS && video.getOnCompletionListener() != null) {
				mPlaying.put(v, Long.MAX_VALUE / 2);
				video.getOnCompletionListener().onCompletion(null);
			}
		}
	}

	/**
	 * Runs the main looper for the given app time. Unlike ShadowLooper.idleFor, the clock moves on
	 * while tasks run, so a task that reposts itself without delay (as TouchSim does) makes progress
	 * instead of holding the looper; background threads get real time to answer meanwhile.
	 */
	public static void idle(long millis) throws InterruptedException {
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
	 * onDraw move on, and so do view animations, which are timed by the frame's drawing time.
	 */
	public static void drawFrame() {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			if (root != null && root.getVisibility() == View.VISIBLE && root.getWidth() > 0 && root.getHeight() > 0) {
				ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				if (sFrame == null || sFrame.getWidth() < root.getWidth() || sFrame.getHeight() < root.getHeight()) {
					sFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				}
				root.draw(new Canvas(sFrame));
			}
		}
	}

	public static <T> List<T> find(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
		return out;
	}
}
