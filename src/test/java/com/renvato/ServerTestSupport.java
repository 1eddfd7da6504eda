package com.renvato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.renvato.app.activity.NavActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;
import stubs.host.Host;
import stubs.server.StubServer;

/**
 * Base of the tests that talk to the stand-in API server: starts it, and lets the main looper run
 * until a background answer has landed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestSupport {

    @Before
    public void startServer() {
        StubServer.start();
    }

    /**
     * Starts the app from its launcher as on a later start (no intro, no tutorial, the store's
     * version already seen) and runs it until the main screen is up.
     */
    public static NavActivity startToMainScreen(Host host) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("startups", 5).putString("app_version", "1.1").commit();
        host.launchApp();
        host.runUntil(() -> host.top() instanceof NavActivity, 30000);
        host.run(1000);
        return (NavActivity) host.top();
    }

    /**
     * Posts to the stand-in server (e.g. its /stub/ paths, which change what it serves) and returns
     * its answer.
     */
    public static String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.BASE_URL + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for an answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records what a request hands its listener; waitFor(listener::isDone) waits for it.
     */
    public static class Captured<T> implements ResponseListener<T> {
        public volatile T response;
        public volatile Throwable error;

        @Override
        public void onResponse(T response, Request<? extends T> request) {
            this.response = response;
        }

        @Override
        public void onError(Throwable cause, Request<? extends T> request) {
            this.error = cause;
        }

        public boolean isDone() {
            return response != null || error != null;
        }
    }
}
