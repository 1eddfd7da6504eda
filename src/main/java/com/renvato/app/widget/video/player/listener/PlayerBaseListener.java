package com.renvato.app.widget.video.player.listener;

import android.media.MediaPlayer;

import com.renvato.app.widget.video.player.PlayerBase;

/**
 * Errors of a {@link PlayerBase}: its own (a missing URL) and those of its media player.
 */
public interface PlayerBaseListener {

	public void onPlayerError(PlayerBase.PlayerError error, int extra);

	public void onMediaPlayerError(MediaPlayer mp, int what, int extra);
}
