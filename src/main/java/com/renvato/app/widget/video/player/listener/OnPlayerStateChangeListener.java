package com.renvato.app.widget.video.player.listener;

/**
 * Told of every change of a video view's state, with the codes of {@code BaseVideoView.getState()}.
 */
public interface OnPlayerStateChangeListener {

	public void onVideoViewStateChanged(int oldState, int newState);
}
