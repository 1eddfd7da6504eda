/*
 * A Future for a request's result that also carries the request description and, optionally, a
 * shared ListenerSet. addListener joins that set while holding its monitor, the same lock
 * ListenerSet holds while dispatching. Without a set, or with a null listener, the call does
 * nothing.
 */
package se.evrato.communicator.request;

import java.util.concurrent.Future;

import se.evrato.communicator.listener.ListenerSet;
import se.evrato.communicator.listener.ResponseListener;

public abstract class RequestFuture<T> implements Future<T> {

	private final ListenerSet<T> listeners;
	
	public final Request<T> requestData;
	
	protected RequestFuture(Request<T> requestData, ListenerSet<T> listeners) {
		this.requestData = requestData;
		this.listeners = listeners;
	}
	
	protected RequestFuture(Request<T> requestData) {
		this(requestData, null);
	}
	
	public void addListener(ResponseListener<? super T> listener) {
		if (this.listeners == null || listener == null) {
			return ;
		}

		synchronized(listeners) {
			listeners.add(listener);
		}
	}
}
