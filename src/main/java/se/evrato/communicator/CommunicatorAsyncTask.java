package se.evrato.communicator;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.evrato.util.LogUtil;

/**
 * An AsyncTask of the communicator's own: doInBackground runs on the given executor, and the result
 * comes back on the main thread through onPostExecute, or onCancelled once the task was cancelled.
 * executeOnExecutor returns the task itself.
 */
public abstract class CommunicatorAsyncTask<Params, Progress, Result> {
	private static final String TAG = CommunicatorAsyncTask.class.getSimpleName();

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private volatile Status mStatus = Status.PENDING;
	private volatile boolean mCancelled = false;
	private Params[] mParams;

	private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
		@Override
		public Result call() throws Exception {
			return doInBackground(mParams);
		}
	}) {
		@Override
		protected void done() {
			// Runs once the work ends, fails or is cancelled; a failure hands back null.
			Result result = null;
			try {
				result = get();
			} catch (ExecutionException e) {
				LogUtil.e(TAG, "Background work failed", e.getCause());
			} catch (Exception e) {
				// cancelled or interrupted: no result
			}
			final Result finalResult = result;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (CommunicatorAsyncTask.this.isCancelled()) {
						onCancelled();
					} else {
						onPostExecute(finalResult);
					}
					mStatus = Status.FINISHED;
				}
			});
		}
	};

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final CommunicatorAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		mStatus = Status.RUNNING;
		mParams = params;
		exec.execute(mFuture);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return mFuture.get(timeout, unit);
	}

	public final Status getStatus() {
		return mStatus;
	}
}
