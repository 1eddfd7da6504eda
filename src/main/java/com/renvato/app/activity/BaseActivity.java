package com.renvato.app.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.renvato.app.util.FlurryHelper;

/**
 * Base of every screen: runs the analytics session while the screen is started and shows dialog
 * fragments the way BaseFragment does.
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(this);
	}

	@Override
	protected void onStop() {
		FlurryHelper.onEndSession(this);
		super.onStop();
	}

	/**
	 * Does nothing when the activity is finishing, or when a dialog of the same class is already
	 * shown, so one dialog of each kind shows at a time: a notice still shows over the tutorial.
	 */
	public void showDialogFragment(DialogFragment dialog) {
		if (!isFinishing()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			String tag = dialog.getClass().getName();
			if (fragmentManager.findFragmentByTag(tag) == null) {
				dialog.show(fragmentManager, tag);
			}
		}
	}
}
