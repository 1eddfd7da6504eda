/*
 * Forwards callbacks to one replaceable delegate, so a fixed listener object can be handed out
 * while the real receiver is swapped or cleared later. Each method reads the delegate once and
 * does nothing when it is null. The optional callbacks (progress, cancel, background hooks) go
 * through only when the delegate implements the matching sub-interface; otherwise those events are
 * dropped.
 */
package se.evrato.communicator.listener;

import se.evrato.communicator.request.Request;
import se.evrato.communicator.request.RequestFuture;

@SuppressWarnings("hiding")
public class DelegatingResponseListener<T> implements AllResponseListeners<T> {
	/**
	 * The current target. Null turns every callback into a no-op. The ? super T bound lets a
	 * listener for a supertype receive T responses.
	 */
	private ResponseListener<? super T> mDelegate;

	public DelegatingResponseListener() {
		this(null);
	}

	public DelegatingResponseListener(ResponseListener<? super T> delegate) {
		this.mDelegate = delegate;
	}

	@Override
	public void onProgress(RequestFuture<?> request, long bytesRead, long bytesTotal) {
		// Read the field once into a local, so the null check and the call use the same object
		// even if setDelegate runs in between.
		ResponseListener<? super T> delegate = mDelegate;
		// A delegate without progress support never sees these updates.
		if (delegate != null && delegate instanceof ProgressResponseListener) {
			((ProgressResponseListener<? super T>) delegate).onProgress(request, bytesRead, bytesTotal);
		}
	}

	@Override
	public void onResponse(T response, Request<? extends T> request) {
		ResponseListener<? super T> delegate = mDelegate;
		if (delegate != null) {
			delegate.onResponse(response, request);
		}
	}

	@Override
	public void onError(Throwable cause, Request<? extends T> request) {
		ResponseListener<? super T> delegate = mDelegate;
		if (delegate != null) {
			delegate.onError(cause, request);
		}
	}

	@Override
	public void onCancelled(Throwable cause, Request<? extends T> request) {
		ResponseListener<? super T> delegate = mDelegate;
		// Unlike ListenerSet, a non-cancelable delegate gets nothing here, not an onError call.
		if (delegate != null && delegate instanceof CancelableResponseListener<?>) {
			((CancelableResponseListener<? super T>) delegate).onCancelled(cause, request);
		}
	}

	@Override
	public void onBeforeDoInBackground() {
		ResponseListener<? super T> delegate = mDelegate;
		if (delegate != null && delegate instanceof BackgroundThreadResponseListener<?>) {
			((BackgroundThreadResponseListener<? super T>) delegate).onBeforeDoInBackground();
		}
	}
	
	@Override
	public void onAfterDoInBackground() {
		ResponseListener<? super T> delegate = mDelegate;
		if (delegate != null && delegate instanceof BackgroundThreadResponseListener<?>) {
			((BackgroundThreadResponseListener<? super T>) delegate).onAfterDoInBackground();
		}
	}

	public ResponseListener<? super T> getDelegate() {
		return this.mDelegate;
	}

	/**
	 * Takes effect from the next callback on. Passing null silences this listener.
	 */
	public void setDelegate(ResponseListener<? super T> delegate) {
		this.mDelegate = delegate;
	}
}
