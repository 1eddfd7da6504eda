/*
 * Runs EventsManager against the stub server set up by ServerTestSupport and checks what each
 * asynchronous call leaves in the manager. Each test starts one or more requests with a callback
 * that appends every success and every error to a single list. It then waits until that list, or a
 * request future, shows that all answers are in, and checks the manager's list, states, indexes
 * and webcast. The last test covers the main thread and a background thread each looking up the
 * application context while the other one waits.
 */
package com.renvato.app.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.renvato.R;
import com.renvato.ServerTestSupport;
import com.renvato.api.model.Event;
import com.renvato.api.model.Event.State;
import com.renvato.api.response.EventResponse;
import com.renvato.api.response.EventsResponse;
import com.renvato.app.util.ApplicationContextHelper;
import com.renvato.app.util.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.evrato.communicator.request.RequestFuture;
import stubs.server.StubServer;

public class EventsManagerTest extends ServerTestSupport {

    @Test
    public void updateLoadsTheEventsSortedFilteredAndInEveryState() throws Exception {
        EventsManager manager = new EventsManager();
        List<Object> results = new ArrayList<>();
        manager.update(callback(results));
        // update is asynchronous, so nothing can be checked until the callback has added its
        // single result.
        waitFor(() -> results.size() == 1);

        // The event without promo art is dropped; the rest come sorted by live date.
        List<Integer> ids = new ArrayList<>();
        for (Event event : manager) {
            ids.add(event.getEventId());
        }
        // Seven events remain. Index 3 is event 101, which the parcel check below relies on.
        assertEquals(List.of(106, 105, 104, 101, 103, 102, 107), ids);
        // The callback receives the same list object that the manager returns from getEvents.
        assertSame(manager.getEvents(), results.get(0));

        // The promote_event_at window is read from the app's resources: event 102 is live within
        // it, while the later event 107 is not.
        int promoteAt = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.promote_event_at);
        assertEquals(State.VOD_NO_VIDEO, manager.getEventById(106).getState());
        assertEquals(State.VOD_WITH_VIDEO, manager.getEventById(105).getState());
        assertEquals(State.BETWEEN_DVB_AND_VOD, manager.getEventById(104).getState());
        assertEquals(State.DVB_NO_VIDEO, manager.getEventById(103).getState());
        assertEquals(State.DVB_WITH_VIDEO, manager.getEventById(101).getState());
        assertEquals(State.BEFORE_DVB, manager.getEventById(102).getState());
        assertTrue(manager.getEventById(102).isLiveIn(promoteAt));
        assertFalse(manager.getEventById(107).isLiveIn(promoteAt));
        // In this data the live event is 101, the one in DVB_WITH_VIDEO.
        assertEquals(101, manager.getLiveEvent().getEventId());

        // A story whose images came as one string still has its image.
        assertEquals(StubServer.BASE_URL + "images/story.png", manager.getEventById(101).getStories().get(1).getImageUrl());

        // A parcelled copy, as screens receive it, is found in the list with its content.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(manager.getEventById(101), 0);
        // Reading starts at the current position, so the parcel must be rewound after writing or
        // the read would start past the data.
        parcel.setDataPosition(0);
        Event copy = parcel.readParcelable(Event.class.getClassLoader());
        // The copy is a different object from the one in the list, yet it is found at index 3,
        // where event 101 sits in the sorted order.
        assertEquals(3, manager.getIndexOfEvent(copy));
        // Videos, the broadcast video and the state must all survive the parcel round trip.
        assertEquals(4, copy.getVideos().size());
        assertEquals("4012345678001", copy.getBroadcastVideo().getVideoId());
        assertEquals(State.DVB_WITH_VIDEO, copy.getState());
    }

    @Test
    public void updateOfOneEventReplacesItAndTheWebcastIsStored() throws Exception {
        EventsManager manager = new EventsManager();
        List<Object> results = new ArrayList<>();
        manager.update(callback(results));
        waitFor(() -> results.size() == 1);
        Event before = manager.getEventById(104);

        // The single-event update and the webcast request run at the same time, so the list
        // reaches 3 entries: 1 from the first load plus 2 from these calls.
        manager.update(104, callback(results));
        manager.updateWebcast(callback(results));
        waitFor(() -> results.size() == 3);

        Event updated = manager.getEventById(104);
        assertTrue(results.contains(updated));
        // A reference comparison shows that the event was replaced by a new object rather than
        // changed in place.
        assertTrue(updated != before);
        // The new object keeps event 104's place, index 2 in the sorted order.
        assertEquals(2, manager.getIndexOfEvent(updated));
        // The two answers may arrive in either order, so both positions are accepted.
        assertTrue(results.get(1) instanceof EventResponse || results.get(2) instanceof EventResponse);
        assertEquals(101, manager.getWebcast().getEventId());
        assertTrue(manager.isWebcast(manager.getEventById(101)));
    }

    @Test
    public void aNonOkAnswerChangesNothing() throws Exception {
        EventsManager manager = new EventsManager();
        List<Object> results = new ArrayList<>();

        // The stub answers id 999 with a non-OK response, so no callback fires; the test therefore
        // waits on the returned future instead of on the list.
        RequestFuture<EventsResponse> future = manager.update(999, callback(results));
        waitFor(future::isDone);

        // Neither onSuccess nor onError ran, so the non-OK answer reached no callback.
        assertTrue(results.isEmpty());
        assertNull(manager.getEventById(999));
    }

    /**
     * The application context: found on the main thread while a background caller waits for the
     * main thread to find it, and read first by a background thread while the main thread is busy.
     */
    @Test
    public void theApplicationContextIsFoundOnEitherThreadWhileTheOtherWaits() throws Exception {
        // Clearing the cached context forces both lookups below to start from nothing.
        ReflectionHelpers.setStaticField(ApplicationContextHelper.class, "sApplicationContext", null);
        FutureTask<Context> background = new FutureTask<>(() -> ApplicationContextHelper.getApplicationContext(5, TimeUnit.SECONDS));
        Thread thread = new Thread(background);
        thread.start();
        // The main thread waits until the background caller is blocked in its timed wait, then
        // looks up the context itself.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // The main thread finds the context, and the waiting background caller must then return
        // that same instance.
        assertSame(RuntimeEnvironment.getApplication(), ApplicationContextHelper.getApplicationContextDontThrow());
        waitFor(background::isDone);
        assertSame(RuntimeEnvironment.getApplication(), background.get());

        // Both caches are cleared, so Device.getDevice on a new thread must fetch the context
        // while the main thread is blocked in device.get.
        ReflectionHelpers.setStaticField(Device.class, "mDevice", null);
        ReflectionHelpers.setStaticField(ApplicationContextHelper.class, "sApplicationContext", null);
        FutureTask<Device> device = new FutureTask<>(Device::getDevice);
        new Thread(device).start();
        // The 5-second timeout turns a thread that waits forever into a test failure instead of a
        // hang.
        assertTrue(device.get(5, TimeUnit.SECONDS).getScreenWidth() > 0);
    }

    /**
     * Successes and errors go into one list, so an error also counts toward the size that the
     * tests wait for.
     */
    private static <T> Callback<T> callback(final List<Object> results) {
        return new Callback<T>() {
            @Override
            public void onSuccess(T response) {
                results.add(response);
            }

            @Override
            public void onError(Throwable error) {
                results.add(error);
            }
        };
    }
}
