/*
 * Base listener: one callback for a parsed response and one for a failure, each with the request.
 */
package se.evrato.communicator.listener;

import se.evrato.communicator.request.Request;

@SuppressWarnings("hiding")
public interface ResponseListener<T> {
	void onResponse(T response, Request<? extends T> request);

	void onError(Throwable cause, Request<? extends T> request);
}
