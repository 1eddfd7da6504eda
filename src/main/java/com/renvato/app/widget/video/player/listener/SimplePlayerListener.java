package com.renvato.app.widget.video.player.listener;

/**
 * Does nothing, so that a subclass overrides only what it needs.
 */
public class SimplePlayerListener implements VideoControllerActionListener {

	@Override
	public void onVideoControllerPause() {
	}

	@Override
	public void onVideoControllerSeekStart() {
	}

	@Override
	public void onVideoControllerSeekChange(long position) {
	}

	@Override
	public void onVideoControllerSeekEnd() {
	}
}
