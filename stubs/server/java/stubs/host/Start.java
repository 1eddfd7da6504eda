// The start (stubs/, own code): Robolectric as the app's Android host. It launches the stand-in
// API server, then runs the app from its launcher (the Application, then the launcher activity)
// and does the host's part only: it starts each activity the app asks to start, lets the loopers
// and the clock run, plays the intro clip as a device would, and for each screen and dialog reached
// prints its visible text and saves a PNG under target/start/. It stops on its own once the app has
// been idle for a while. Run with: mvn -B test -Pstart
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** The intro clips in res/raw last this long. */
	private static final int CLIP_MILLIS = 2000;
	private static final long STEP_MILLIS = 50;
	private static final long SETTLE_MILLIS = 3000;
	private static final long IDLE_STOP_MILLIS = 20000;
	private static final long MAX_MILLIS = 180000;

	private final File mOut = new File("target/start");
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Object, Long> mSeen = new IdentityHashMap<Object, Long>();
	private final Map<VideoView, Long> mPlaying = new IdentityHashMap<VideoView, Long>();
	private long mNow = 0;
	private int mShots = 0;

	@Test
	public void run() throws Exception {
		StubServer.start();
		if (System.getProperty("start.log") != null) { org.robolectric.shadows.ShadowLog.stream = System.out; }
		mOut.mkdirs();
		// Every media source the app opens is there, as on a device.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 100));

		Application app = RuntimeEnvironment.getApplication();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		long lastChange = 0;
		while (mNow < MAX_MILLIS && !mActivities.isEmpty()) {
			step();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				launch(next);
				lastChange = mNow;
			}
			closeFinished();
			if (showScreens()) {
				lastChange = mNow;
			}
			if (mNow - lastChange > IDLE_STOP_MILLIS) {
				break;
			}
		}
		System.out.println("[start] stopped after " + mNow / 1000 + " s of app time; "
				+ mShots + " screens saved under " + mOut);
	}

	/** Lets the main looper and the clock run one step, and background threads their share. */
	private void step() throws InterruptedException {
		Host.run(STEP_MILLIS);
		mNow += STEP_MILLIS;
		playVideos();
	}

	private void launch(Intent intent) {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (name == null) {
			System.out.println("[start] the app asks to open " + intent + ": outside the app, not followed");
			return;
		}
		for (ActivityController<? extends Activity> c : mActivities) {
			if (!c.get().isFinishing()) {
				c.pause().stop();
			}
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			System.out.println("[start] opens " + cls.getSimpleName());
			mActivities.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void closeFinished() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = mActivities.get(i);
			if (c.get().isFinishing()) {
				System.out.println("[start] " + c.get().getClass().getSimpleName() + " finishes");
				c.pause().stop().destroy();
				mActivities.remove(i);
				if (i == mActivities.size() && i > 0) {
					mActivities.get(i - 1).restart().resume();
				}
			}
		}
	}

	/** The device's media engine: a started intro clip plays for its length, then completes. */
	private void playVideos() {
		if (mActivities.isEmpty()) {
			return;
		}
		for (VideoView v : find(top().getWindow().getDecorView(), VideoView.class, new ArrayList<VideoView>())) {
			ShadowVideoView video = shadowOf(v);
			if (video.getCurrentVideoState() != ShadowVideoView.START) {
				mPlaying.remove(v);
			} else if (!mPlaying.containsKey(v)) {
				mPlaying.put(v, mNow);
			} else if (mNow - mPlaying.get(v) >= CLIP_MILLIS && video.getOnCompletionListener() != null) {
				mPlaying.put(v, Long.MAX_VALUE / 2);
				video.getOnCompletionListener().onCompletion(null);
			}
		}
	}

	/** Saves and prints each screen and dialog once it has been up for a while. */
	private boolean showScreens() throws Exception {
		boolean shown = false;
		if (!mActivities.isEmpty()) {
			Activity activity = top();
			shown |= show(activity, activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				shown |= show(dialog, "dialog", dialog.getWindow().getDecorView());
			}
		}
		return shown;
	}

	private boolean show(Object screen, String name, View root) throws Exception {
		Long since = mSeen.get(screen);
		if (since == null) {
			mSeen.put(screen, mNow);
			return false;
		}
		if (since < 0 || mNow - since < SETTLE_MILLIS) {
			return false;
		}
		mSeen.put(screen, -1L);
		String file = String.format("%02d-%s.png", ++mShots, name);
		System.out.println("[start] screen " + file + " shows:");
		for (String text : texts(root, new ArrayList<String>())) {
			System.out.println("[start]   " + text);
		}
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File(mOut, file))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return true;
	}

	private Activity top() {
		return mActivities.get(mActivities.size() - 1).get();
	}

	private static List<String> texts(View view, List<String> out) {
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			out.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static <T> List<T> find(View view, Class<T> type, List<T> out) {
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
