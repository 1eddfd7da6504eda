/*
 * Joins the progress and cancellation callbacks into one listener type.
 */
package se.evrato.communicator.listener;

@SuppressWarnings("hiding")
public interface CancelableProgressResponseListener<T> extends ProgressResponseListener<T>, CancelableResponseListener<T> {

}
