package com.renvato.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.renvato.app.provider.TimeProvider;

import se.evrato.adapter.SupportArrayAdapter;

/**
 * Adapter that keeps its position in sync with the time of a {@link TimeProvider}
 */
public abstract class BroadcastAdapter<T> extends SupportArrayAdapter<T> {

    private final Handler mHandler = new Handler();
    private TimeProvider mTimeProvider;

    public BroadcastAdapter(Context context) {
        super(context, 0);
    }

    public void pause() {
        mHandler.removeCallbacks(mTimeUpdateRunnable);
    }

    public void resume() {
        start();
    }

    /**
     * Runs on whole-second boundaries of elapsedRealtime. For example, at 12340 ms the next run is
     * posted 660 ms later. Rescheduling stops while the provider is null. Calling setTimeProvider
     * or resume starts it again.
     */
    private Runnable mTimeUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            if (mTimeProvider != null) {
                // The provider time is cut to an int before it is passed on as a long.
                int time = (int) mTimeProvider.getTime();
                setPosition(time);
                // run again at the next whole second
                mHandler.postDelayed(this, 1000 - SystemClock.elapsedRealtime() % 1000);
            }
        }
    };

    private void start() {
        // Removing first keeps at most one tick chain pending, however often start is called.
        mHandler.removeCallbacks(mTimeUpdateRunnable);
        mHandler.post(mTimeUpdateRunnable);
    }

    public void setTimeProvider(TimeProvider timeProvider) {
        this.mTimeProvider = timeProvider;
        start();
    }

    /**
     * Called with the current time of the time provider.
     * 
     * @param position
     *            the current time
     */
    protected abstract void setPosition(long position);
}
