/*
 * Fans each callback out to a set of listeners in insertion order, with nulls refused and
 * duplicates dropped by LinkedHashSet equality. Every dispatch iterates while holding the set's
 * own monitor. RequestFuture.addListener takes the same lock, so listeners added there wait until
 * a running dispatch finishes. Optional callbacks reach only listeners implementing the matching
 * interface, except cancellation, which falls back to onError for plain listeners.
 */
package se.evrato.communicator.listener;

import android.accounts.OperationCanceledException;

import java.util.Collection;
import java.util.LinkedHashSet;

import se.evrato.communicator.request.Request;
import se.evrato.communicator.request.RequestFuture;

public class ListenerSet<T> extends LinkedHashSet<ResponseListener<? super T>> implements AllResponseListeners<T> {
	private static final long serialVersionUID = 2348795024247141512L;

	public ListenerSet() {
		super();
	}

	public ListenerSet(ResponseListener<? super T> listener) {
		this();
		this.add(listener);
	}

	/**
	 * Null listeners are refused and reported as no change, so the dispatch loops never meet a
	 * null element.
	 */
	@Override
	public boolean add(ResponseListener<? super T> object) {
		if (object != null)
			return super.add(object);
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends ResponseListener<? super T>> collection) {
		// Null or empty input returns false without touching the set. Each element goes through
		// add, so nulls inside the collection are skipped too. The result is true if at least one
		// listener was newly added.
		if (collection == null || collection.size() == 0)
			return false;
		boolean modified = false;
		for(ResponseListener<? super T> listener : collection) {
			if(add(listener))
				modified = true;
		}
		return modified;
	}
	@Override
	public void onProgress(RequestFuture<?> request, long bytesRead, long bytesTotal) {
		// Locks the set itself so that additions made under the same lock cannot change it
		// mid-iteration and cause a ConcurrentModificationException.
		synchronized(this) {
			for (ResponseListener<? super T> listener : this) {
				// Listeners lacking progress support are skipped, not given an error.
				if (listener instanceof ProgressResponseListener) {
					((ProgressResponseListener<? super T>) listener).onProgress(request, bytesRead, bytesTotal);
				}
			}
		}
	}

	@Override
	public void onResponse(T response, Request<? extends T> request) {
		synchronized(this) {
			// Every listener gets the response, in the order it was added.
			for(ResponseListener<? super T> listener : this) {
				listener.onResponse(response, request);
			}
		}
	}

	@Override
	public void onError(Throwable cause, Request<? extends T> request) {
		synchronized(this) {
			for(ResponseListener<? super T> listener : this) {
				listener.onError(cause, request);
			}
		}
	}

	@Override
	public void onCancelled(Throwable cause, Request<? extends T> request) {
		synchronized(this) {
			for (ResponseListener<? super T> listener : this) {
				// Listeners with a cancellation hook get onCancelled. Plain ones get onError
				// instead, with the given cause or, when it is null, a new
				// OperationCanceledException, so every listener learns the request ended.
				CancelableResponseListener<? super T> cancelableListener = null;
				if (listener instanceof CancelableResponseListener)
					cancelableListener = (CancelableResponseListener<? super T>) listener;
				if (cancelableListener != null)
					cancelableListener.onCancelled(cause, request);
				else if (cause != null)
					listener.onError(cause, request);
				else
					listener.onError(new OperationCanceledException(), request);
			}
		}
	}

	@Override
	public void onBeforeDoInBackground() {
		synchronized(this) {
			for (ResponseListener<? super T> listener : this) {
				if (listener instanceof BackgroundThreadResponseListener) {
					((BackgroundThreadResponseListener<? super T>) listener).onBeforeDoInBackground();
				}
			}
		}
	}
	
	@Override
	public void onAfterDoInBackground() {
		synchronized(this) {
			for (ResponseListener<? super T> listener : this) {
				if (listener instanceof BackgroundThreadResponseListener) {
					((BackgroundThreadResponseListener<? super T>) listener).onAfterDoInBackground();
				}
			}
		}
	}
}
