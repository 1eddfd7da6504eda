package com.renvato.app.activity.listener;

import com.renvato.app.provider.TimeProvider;

/**
 * Views tied to playback use this to report seeks and orientation locking, and to learn about
 * pause and resume and the playback head position.
 */
public interface BroadcastListener {
    /**
     * Called when the user selects a new time inside the current video
     * 
     * @param value
     *            the selected playback time
     */
    public void onPlaybackTimeSelected(float value);

    /**
     * Set whether or not the user should be able to rotate the device
     * 
     * @param locked
     *            true to lock the orientation
     */
    public void setOrientationLocked(boolean locked);

    /**
     * Call this when playback is resumed so that any listeners can synchronize their updates with the underlying playback object
     */
    public void onPlaybackResume();

    /**
     * Call this when playback is paused so that listeners dont perform unnecessary logic
     */
    public void onPlaybackPause();

    /**
     * Return the time provider representing the current playback head position
     */
    public TimeProvider getTimeProvider();

}
