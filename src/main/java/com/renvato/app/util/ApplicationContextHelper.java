package com.renvato.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Gets the Application context by reflection on android.app.ActivityThread, so no Context has to
 * be passed in.
 */
public final class ApplicationContextHelper {

    private ApplicationContextHelper() {
    }

    private static final long DEFAULT_TIMEOUT_DONT_THROW_MILLIS = 500;

    private static Context sApplicationContext = null;
    private static final Object sLock = new Object();

    /**
     * It is safe to call that function in main thread
     * 
     * @return return null if context can't be obtained
     */
    public static Context getApplicationContextDontThrow() {
        // Waits at most 500 ms for the main thread.
        return getApplicationContextDontThrow(DEFAULT_TIMEOUT_DONT_THROW_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * It is safe to call that function in main thread
     * 
     * @return return null if context can't be obtained
     */
    public static Context getApplicationContextDontThrow(long timeout, TimeUnit timeUnit) {
        // Any Throwable, including TimeoutException and reflection errors, ends up as a null
        // return.
        Context ret = null;
        try {
            ret = getApplicationContext(timeout, timeUnit);
        } catch (Throwable ignored) {
        }
        return ret;
    }

    /**
     * It is safe to call that function in main thread
     * 
     * @param timeout
     *            if timeout is negative or timeUnit is null then there is no timeout
     * @throws Exception
     *             throws any exception: timeout exception, throwable from
     *             reflection
     */
    public static Context getApplicationContext(final long timeout, final TimeUnit timeUnit) throws Exception {
        // This first check runs without the lock. The main thread, the only one that stores the
        // result, looks up without the lock too: a background caller holds the lock while it waits
        // for the main thread, so taking it here would stall both.
        if (sApplicationContext != null) {
            return sApplicationContext;
        }

        // currentActivityThread is static, so it is invoked with a null receiver. Any result
        // that is not a Context becomes null.
        final Callable<Context> callable = new Callable<Context>() {

            @Override
            public Context call() throws Exception {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                final Class[] NO_ARGS = new Class[] {};
                Method CURRENT_ACTIVITY_THREAD = activityThreadClass.getDeclaredMethod("currentActivityThread", NO_ARGS);
                Method GET_APPLICATION = activityThreadClass.getDeclaredMethod("getApplication", NO_ARGS);

                CURRENT_ACTIVITY_THREAD.setAccessible(true);
                GET_APPLICATION.setAccessible(true);
                Object activityThread = CURRENT_ACTIVITY_THREAD.invoke(null);
                Object ret = GET_APPLICATION.invoke(activityThread);

                return ret instanceof Context ? (Context) ret : null;
            }
        };

        // On the main thread the lookup runs directly. Posting to the main looper and waiting
        // would block forever, because only this thread could run the handler. Only this path
        // stores the result in the cache.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                sApplicationContext = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
                sApplicationContext = null;
            }
            return sApplicationContext;
        }

        // The check inside the lock lets a background caller that queued behind another use a
        // result the main thread has stored meanwhile.
        synchronized (sLock) {
            if (sApplicationContext != null) {
                return sApplicationContext;
            }

            // Carries the result or exception from the main thread to the waiting caller.
            // Semaphore release and acquire make the handler's writes visible to this thread.
            final class Holder {

                Context context = null;

                Exception ex = null;
            }

            final Holder holder = new Holder();

            // Zero permits, so acquire blocks until the handler has run.
            final Semaphore semaphore = new Semaphore(0);

            // Obtain the context on the main thread and wait for the result
            final Handler handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    try {
                        holder.context = callable.call();
                    } catch (Exception e) {
                        holder.ex = e;
                    }
                    semaphore.release();
                }
            };
            handler.sendEmptyMessage(0);

            // The lock stays held while waiting, so other background callers queue behind this
            // one. After a timeout, the posted message still runs later and its result is dropped.
            if (timeUnit != null && timeout >= 0) {
                if (!semaphore.tryAcquire(timeout, timeUnit)) {
                    throw new TimeoutException();
                }
            } else {
                semaphore.acquire();
            }

            if (holder.ex != null) {
                throw holder.ex;
            }

            return holder.context;
        }
    }
}
