package com.renvato.app.fragment.listener;

/**
 * Interface for communication between VideoFragment and
 * an activity using VideoFragment
 * 
 */
public interface OnVideoFragmentStateChangeListener {
	/**
	 * Called when no playable URI exists or when the player reports an error.
	 */
	public void onPlaybackError();

	public void onPlaybackComplete();

	public void setActionbarVisible(boolean visible);
}
