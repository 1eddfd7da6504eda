/*
 * Implements every callback of the combined listener type as an empty method. Subclasses override
 * only the events they need and inherit silent no-ops for the rest.
 */
package se.evrato.communicator.listener;

import se.evrato.communicator.request.Request;
import se.evrato.communicator.request.RequestFuture;

@SuppressWarnings("hiding")
public abstract class BaseResponseListener<T> implements AllResponseListeners<T> {
	/**
	 * Progress updates are dropped unless a subclass overrides this.
	 */
	@Override
	public void onProgress(RequestFuture<?> request, long bytesRead, long bytesTotal) {
	}

	@Override
	public void onResponse(T response, Request<? extends T> request) {
	}

	@Override
	public void onError(Throwable cause, Request<? extends T> request) {
	}

	@Override
	public void onCancelled(Throwable cause, Request<? extends T> request) {
	}

	@Override
	public void onBeforeDoInBackground() {	
	}
	
	@Override
	public void onAfterDoInBackground() {
	}

}
