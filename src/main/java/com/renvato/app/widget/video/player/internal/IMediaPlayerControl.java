package com.renvato.app.widget.video.player.internal;

import android.widget.MediaController;

/**
 * The playback calls a VideoController makes; it is also handed to MediaController itself, which
 * is why it is a MediaPlayerControl. Implementations leave out the audio session.
 */
public interface IMediaPlayerControl extends MediaController.MediaPlayerControl {

	@Override
	public default int getAudioSessionId() {
		return 0;
	}
}
