/*
 * Lets code that already has a result, such as a file found in the cache, still return a Future:
 * it is always done, can't be cancelled, and both get methods return the result at once, whatever
 * the timeout.
 */
package se.evrato.communicator.request;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that is already done with the result it was made with.
 */
public class FakeFuture<T> implements Future<T> {

	private final T mResult;

	public FakeFuture(T result) {
		mResult = result;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Nothing is running to stop, so cancel reports failure and isCancelled stays false.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		return mResult;
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return mResult;
	}
}
