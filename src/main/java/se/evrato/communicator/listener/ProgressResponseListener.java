/*
 * Adds a progress callback carrying the future plus bytes read so far and the total.
 */
package se.evrato.communicator.listener;

import se.evrato.communicator.request.RequestFuture;

@SuppressWarnings("hiding")
public interface ProgressResponseListener<T> extends ResponseListener<T> {
	void onProgress(RequestFuture<?> request, long bytesRead, long bytesTotal);
}
