/*
 * Adds two argument-free hooks, onBeforeDoInBackground and onAfterDoInBackground, to the basic
 * response listener.
 */
package se.evrato.communicator.listener;

@SuppressWarnings("hiding")
public interface BackgroundThreadResponseListener<T> extends ResponseListener<T> {
	void onBeforeDoInBackground();
	
	void onAfterDoInBackground();
}
