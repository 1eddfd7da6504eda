/*
 * Keeps an estimated offset between server time and the device's wall clock, learned from one
 * timestamp request. currentTimeMillis and getTimeOffset apply that offset, and both act as if it
 * were zero until the first successful sync. sync starts a request only when none is pending, and
 * both callbacks clear the pending future.
 */
package com.renvato.app.util;

import android.os.SystemClock;

import com.renvato.api.RedBullApi;
import com.renvato.api.response.ServerTimestampResponse;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.request.RequestFuture;
import se.evrato.util.LogUtil;

public class ServerClock {

    private static final String TAG = ServerClock.class.getSimpleName();

    private static long sServerTimeOffset;

    private static RequestFuture<?> sFuture;

    private static boolean sIsInitiated = false;

    public static void sync() {
        // Uptime measures the round trip because it does not jump when the wall clock is changed.
        final long localSyncTime = SystemClock.uptimeMillis();
        // A request still in flight is left alone instead of starting a second one.
        if (sFuture == null || sFuture.isDone()) {
            sFuture = RedBullApi.Server.timestamp(new ResponseListener<ServerTimestampResponse>() {

                @Override
                public void onResponse(ServerTimestampResponse response, Request<? extends ServerTimestampResponse> request) {
                    // Latency is taken as half the round trip. Sent at uptime 10000 and answered
                    // at 10400 gives 200; a server stamp of 1000000 against a device clock of
                    // 999500 then gives an offset of 700.
                    long latency = (SystemClock.uptimeMillis() - localSyncTime) / 2;
                    sServerTimeOffset = response.getTimestamp() + latency - System.currentTimeMillis();
                    LogUtil.d(TAG, "ServerClock was successfully synced (offset: " + sServerTimeOffset + ")");
                    sIsInitiated = true;
                    sFuture = null;
                }

                @Override
                public void onError(Throwable error, Request<? extends ServerTimestampResponse> request) {
                    // On error the previous offset and initiated flag stay as they were, and the
                    // next sync may retry.
                    sFuture = null;
                }
            });
        }
    }

    public static boolean isInitiated() {
        return sIsInitiated;
    }

    public static long getTimeOffset() {
        return isInitiated() ? sServerTimeOffset : 0;
    }

    public static long currentTimeMillis() {
        return isInitiated() ? System.currentTimeMillis() + sServerTimeOffset : System.currentTimeMillis();
    }
}
