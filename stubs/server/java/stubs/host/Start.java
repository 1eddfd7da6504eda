// The start (stubs/, own code): Robolectric as the app's Android host. It launches the stand-in
// API server, then runs the app from its launcher (the Application, then the launcher activity)
// through stubs.host.Host, which does the host's part only, and for each screen and dialog reached
// prints its visible text and saves a PNG under target/start/. It stops on its own once the app
// has been idle for a while. Run with: mvn -B test -Pstart (add -Dstart.log=1 for the app's log).
package stubs.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final long STEP_MILLIS = 50;
	private static final long SETTLE_MILLIS = 3000;
	private static final long IDLE_STOP_MILLIS = 20000;
	private static final long MAX_MILLIS = 180000;

	private final File mOut = new File("target/start");
	private final Map<Object, Long> mSeen = new IdentityHashMap<Object, Long>();
	private long mNow = 0;
	private int mShots = 0;

	@Test
	public void run() throws Exception {
		StubServer.start();
		if (System.getProperty("start.log") != null) {
			ShadowLog.stream = System.out;
		}
		mOut.mkdirs();
		Host host = new Host();
		host.launchApp();

		Activity shown = null;
		int outside = 0;
		long lastChange = 0;
		while (mNow < MAX_MILLIS && host.top() != null && mNow - lastChange <= IDLE_STOP_MILLIS) {
			host.run(STEP_MILLIS);
			mNow += STEP_MILLIS;
			if (host.top() != shown) {
				shown = host.top();
				System.out.println("[start] on " + (shown == null ? "nothing: the app closed" : shown.getClass().getSimpleName()));
				lastChange = mNow;
			}
			for (; outside < host.outsideIntents().size(); outside++) {
				System.out.println("[start] the app asks to open " + host.outsideIntents().get(outside) + " (outside the app)");
			}
			if (showScreens(shown)) {
				lastChange = mNow;
			}
		}
		System.out.println("[start] stopped after " + mNow / 1000 + " s of app time; "
				+ mShots + " screens saved under " + mOut);
	}

	/** Saves and prints each screen and dialog once it has been up for a while. */
	private boolean showScreens(Activity activity) throws Exception {
		boolean shown = false;
		if (activity != null) {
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

	/** The text of the text views on screen, in layout order. */
	private static List<String> texts(View root, List<String> out) {
		for (TextView view : Host.find(root, TextView.class, new ArrayList<TextView>())) {
			if (view.isShown() && view.getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
				out.add(view.getText().toString().replace('\n', ' '));
			}
		}
		return out;
	}
}
