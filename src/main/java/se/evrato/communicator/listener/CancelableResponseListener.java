/*
 * Adds a cancellation callback. ListenerSet may pass it a null cause unchanged.
 */
package se.evrato.communicator.listener;

import se.evrato.communicator.request.Request;

@SuppressWarnings("hiding")
public interface CancelableResponseListener<T> extends ResponseListener<T> {
	void onCancelled(Throwable cause, Request<? extends T> request);
}
