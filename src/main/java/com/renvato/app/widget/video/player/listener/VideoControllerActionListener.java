package com.renvato.app.widget.video.player.listener;

/**
 * What the user does on a VideoController: pausing, and dragging its seek bar (positions in ms).
 */
public interface VideoControllerActionListener {

	public void onVideoControllerPause();

	public void onVideoControllerSeekStart();

	public void onVideoControllerSeekChange(long position);

	public void onVideoControllerSeekEnd();
}
