package com.renvato.app.fragment.video;

/**
 * Implemented by each video fragment so callers can play, release and label it without knowing its
 * source. play may arrive before the view exists.
 */
public interface VideoControllerInterface {

	/*
	 * Start playing or continue playing after pause. Also, prepare the view if
	 * has not been prepared yet.
	 */
	void play();

	/*
	 * Will release currently playing video, this may be used to stop a running
	 * video
	 */
	void release();

	/*
	 * Get the title for this particular fragment
	 * 
	 * @return title
	 */
	String getTitle();

	/*
	 * Get a drawable resource related to this fragment
	 * 
	 * @return drawable resource
	 */
	int getDrawableResource();

}
