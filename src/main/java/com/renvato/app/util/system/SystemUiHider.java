package com.renvato.app.util.system;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system UI through the anchor view: the status bar with FLAG_FULLSCREEN,
 * the navigation bar as well with FLAG_HIDE_NAVIGATION.
 */
public class SystemUiHider {

	public static final int FLAG_FULLSCREEN = 0x2;

	/**
	 * Includes FLAG_FULLSCREEN.
	 */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	private View mAnchorView;
	private int mFlags;
	private boolean mVisible = true;

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(anchorView, flags);
	}

	private SystemUiHider(View anchorView, int flags) {
		mAnchorView = anchorView;
		mFlags = flags;
	}

	/**
	 * Follows the system UI when the system shows it again by itself, so toggle hides it next.
	 */
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				mVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
			}
		});
	}

	public void hide() {
		int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
			visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		mAnchorView.setSystemUiVisibility(visibility);
		mVisible = false;
	}

	public void show() {
		mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		mVisible = true;
	}

	public void toggle() {
		if (mVisible) {
			hide();
		} else {
			show();
		}
	}
}
