/*
 * Gives progress, cancellation and background-thread callbacks a single listener type.
 */
package se.evrato.communicator.listener;

@SuppressWarnings("hiding")
public interface AllResponseListeners<T> extends CancelableProgressResponseListener<T>, BackgroundThreadResponseListener<T> {
}
