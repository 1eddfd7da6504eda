package com.renvato.app.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.renvato.R;

/**
 * Dialog fragment that shows further dialogs (loader, alerts) beside itself in the activity's
 * fragment manager, one per tag.
 */
public class BaseDialogFragment extends DialogFragment {

	protected static final int DIALOG_TYPE_CONNECTION_ERROR = 1;

	/**
	 * Differs from BaseFragment's tag, under which this dialog itself may be shown.
	 */
	private static final String DIALOG_TAG_ALERT = "DIALOG_TAG_DIALOG_ALERT";

	public void showDialogFragment(DialogFragment dialog) {
		showDialogFragment(dialog, DIALOG_TAG_ALERT);
	}

	/**
	 * Does nothing when the activity is gone or finishing, or when a fragment with this tag
	 * already exists.
	 */
	public void showDialogFragment(DialogFragment dialog, String tag) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			if (fragmentManager.findFragmentByTag(tag) == null) {
				dialog.show(fragmentManager, tag);
			}
		}
	}

	/**
	 * Dismisses the dialog shown under the tag, if there is one.
	 */
	public void dismissDialog(String tag) {
		if (getActivity() != null) {
			Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
			if (dialog instanceof DialogFragment) {
				((DialogFragment) dialog).dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Types other than the constant show nothing.
	 */
	protected void showAlertDialog(int type) {
		switch (type) {
		case DIALOG_TYPE_CONNECTION_ERROR:
			showDialogFragment(AlertDialogFragment.newInstance(R.string.dialog_connect_error_title,
					R.string.dialog_connect_error_description, R.string.dialog_btn_close));
			break;
		}
	}
}
