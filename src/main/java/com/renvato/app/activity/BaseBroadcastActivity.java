/*
 * Base activity that shows one of two alert dialogs, chosen by an int type code. One reports a
 * finished broadcast and closes the activity when it is dismissed. The other reports a video
 * loading error and offers a retry, or closes the activity when cancelled.
 */
package com.renvato.app.activity;

import android.content.DialogInterface;
import android.view.Gravity;

import com.renvato.R;
import com.renvato.app.dialog.AlertDialogFragment;

public class BaseBroadcastActivity extends BaseActivity {
	protected static final int DIALOG_TYPE_BROADCAST_FINISHED = 1;
	protected static final int DIALOG_TYPE_VIDEO_LOADING_ERROR = 2;

	/**
	 * Type codes other than the two constants do nothing.
	 */
	protected void showAlertDialog(final int type) {
		switch (type) {
		case DIALOG_TYPE_BROADCAST_FINISHED:
			showBroadcastFinshedDialog();
			break;

		case DIALOG_TYPE_VIDEO_LOADING_ERROR:
			showVideoLoadingErrorDialog();
			break;
		}
	}

	/////////////////////////// Helper Methods ///////////////////////////

	private void showVideoLoadingErrorDialog() {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is matched against the id given to the retry Button, so only that button
				// dismisses the dialog and calls loadVideo.
				switch (which) {
				case R.id.btn_retry:
					dialog.dismiss();
					loadVideo();
					break;
				}
			}
		};

		final AlertDialogFragment frag = AlertDialogFragment.newInstance(R.string.dialog_connect_error_title,
				R.string.dialog_connect_error_description, R.string.dialog_btn_close);
		final AlertDialogFragment.Button button = new AlertDialogFragment.Button(R.string.dialog_btn_retry, listener,
				R.id.btn_retry);
		frag.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		frag.setCancelable(true);

		button.gravity = Gravity.CENTER;
		frag.addButton(button);

		showDialogFragment(frag);
	}

	/**
	 * Does nothing here, so retry only closes the dialog unless a subclass overrides this method.
	 */
	public void loadVideo() {

	}

	private void showBroadcastFinshedDialog() {
		AlertDialogFragment frag = AlertDialogFragment.newInstance(R.string.dialog_broadcast_finished_title,
				R.string.dialog_broadcast_finished_description, R.string.dialog_btn_close);
		// The dialog is not cancelable, so it can only leave through dismissal, which always
		// finishes the activity with the expand_out_fast exit animation.
		frag.setCancelable(false);
		frag.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
				overridePendingTransition(R.anim.keep_state, R.anim.expand_out_fast);
			}
		});

		showDialogFragment(frag);
	}

}
