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

	private static final String DIALOG_TAG_ALERT = "DIALOG_TAG_ALERT";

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
	 * Does nothing when the activity is finishing, or when a dialog is already shown under the
	 * tag, so only one dialog shows at a time.
	 */
	public void showDialogFragment(DialogFragment dialog) {
		if (!isFinishing()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager.findFragmentByTag(DIALOG_TAG_ALERT) == null) {
				dialog.show(fragmentManager, DIALOG_TAG_ALERT);
			}
		}
	}
}
