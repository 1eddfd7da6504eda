/*
 * Caches the event list fetched from the API and answers queries about it. A full update drops
 * events lacking promo art or a background image, sorts the rest by live date, replaces the cached
 * list and reschedules event alarms. It then calls the optional callback before notifying
 * registered listeners. A single-event update swaps one cached entry in place, and the current
 * webcast is fetched and cached separately. Lookups by index, id, live window and next start time
 * all read the same copy-on-write list, with times taken from the server clock.
 */
package com.renvato.app.logic;

import android.os.SystemClock;

import com.renvato.api.RedBullApi;
import com.renvato.api.model.Event;
import com.renvato.api.response.EventResponse;
import com.renvato.api.response.EventsResponse;
import com.renvato.app.util.AlarmUtil;
import com.renvato.app.util.ApplicationContextHelper;
import com.renvato.app.util.ServerClock;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.request.RequestFuture;
import se.evrato.util.LogUtil;

public class EventsManager implements Iterable<Event> {
    /**
     * Both event types end in the same listener call; the value only selects a case in
     * notifyEvent.
     */
    protected static final int EVENT_EVENT_UPDATED = 0;
    protected static final int EVENT_ALL_EVENTS_UPDATED = 1;

    private Object mLock = new Object();
    /**
     * Start time of the most recent full update, read back in its response to log how long
     * fetching and parsing took.
     */
    private long mEventsFetchStart;
    /**
     * Copy-on-write, so an iteration over it sees a snapshot even while a response replaces
     * entries.
     */
    private final List<Event> mEvents = new CopyOnWriteArrayList<Event>();
    private Event mWebcastEvent;
    /**
     * Copy-on-write too, so a listener may add or remove listeners, itself included, while it is
     * notified.
     */
    private Set<EventListener> mUserEventListeners = new CopyOnWriteArraySet<EventListener>();

    /**
     * Filtering and sorting act on the response list itself before it is copied into the cache,
     * and the callback receives the cached list, not the response. On error the cache is left as
     * it was and listeners are not notified.
     */
    public RequestFuture<EventsResponse> update(final Callback<List<Event>> callback) {
        mEventsFetchStart = SystemClock.elapsedRealtime();
        return RedBullApi.Events.get(new ResponseListener<EventsResponse>() {
            @Override
            public void onResponse(EventsResponse response, Request<? extends EventsResponse> request) {
                filterEvents(response);
                // Ascending by live date, so after a full update index 0 holds the earliest start.
                Collections.sort(response, new Comparator<Event>() {
                    @Override
                    public int compare(Event lhs, Event rhs) {
                        return lhs.getLiveDate().compareTo(rhs.getLiveDate());
                    }
                });
                mEvents.clear();
                mEvents.addAll(response);
                // Alarms are rebuilt from the whole new list, only after the cache has been
                // replaced.
                AlarmUtil.updateEventAlarms(ApplicationContextHelper.getApplicationContextDontThrow(), EventsManager.this.mEvents);
                long timeToFetchEvents = SystemClock.elapsedRealtime() - mEventsFetchStart;
                LogUtil.d("EventsManager", "Fetched and parsed events in " + timeToFetchEvents + "ms");
                if (callback != null) {
                    callback.onSuccess(mEvents);
                }
                notifyEvent(EVENT_ALL_EVENTS_UPDATED);
            }

            @Override
            public void onError(Throwable error, Request<? extends EventsResponse> request) {
                LogUtil.e("redbull", "Failed to update events: " + error.getMessage());
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }


    /**
     * Refreshes one event by id. Only an ok response with exactly one event is used; any other
     * response runs neither the callback nor the listeners. If the id is not cached, the list
     * stays unchanged, yet the callback still receives the fetched event and listeners are
     * notified.
     */
    public RequestFuture<EventsResponse> update(final int eventId, final Callback<Event> callback) {
        return RedBullApi.Event.get(eventId, new ResponseListener<EventsResponse>() {
            @Override
            public void onResponse(EventsResponse response, Request<? extends EventsResponse> request) {
                if (response.isOk() && response.size() == 1) {
                    // The old entry is found by id, then its position by indexOf; an id that is
                    // not cached gives null and so index -1.
                    Event prevEvent = getEventById(eventId);
                    Event newEvent = response.get(0);
                    int indexOfPrevEvent = getIndexOfEvent(prevEvent);
                    if (indexOfPrevEvent >= 0) {
                        mEvents.set(indexOfPrevEvent, newEvent);
                    }

                    LogUtil.d("EventsManager", "Updated event " + response.get(0));
                    if (callback != null) {
                        callback.onSuccess(newEvent);
                    }
                    notifyEvent(EVENT_EVENT_UPDATED);
                }
            }

            @Override
            public void onError(Throwable error, Request<? extends EventsResponse> request) {
                LogUtil.e("redbull", "Failed to update event (" + eventId + "): " + error.getMessage());
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public RequestFuture<EventResponse> updateWebcast() {
        return updateWebcast(null);
    }

    /**
     * The cached webcast changes only on an ok response, but the callback gets every response, ok
     * or not; an error keeps the previous webcast.
     */
    public RequestFuture<EventResponse> updateWebcast(final Callback<EventResponse> callback) {
        return RedBullApi.Event.getWebcast(new ResponseListener<EventResponse>() {
            @Override
            public void onResponse(EventResponse response, Request<? extends EventResponse> request) {
                if (response.isOk()) {
                    mWebcastEvent = response;
                }
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(Throwable error, Request<? extends EventResponse> request) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Removes events that have no promo art or no background image.
     *
     * @param events - the list of events
     */
    private void filterEvents(List<Event> events) {
        // Removing through the iterator shrinks the response list in place.
        Iterator<Event> iterator = events.iterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            if (event.getPromoArt() == null
                    || event.getBgFormatted() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Out-of-range indexes, negatives included, give null rather than an exception.
     */
    public Event getEventByIndex(int index) {
        if (index >= 0 && index < size()) {
            return mEvents.get(index);
        }
        return null;
    }

    /**
     * Linear scan; the first event with a matching id wins.
     */
    public Event getEventById(int id) {
        for (Event event : mEvents) {
            if (event.getEventId() == id) {
                return event;
            }
        }
        return null;
    }

    /**
     * Matches by event id rather than identity, so a refreshed copy of the webcast still counts;
     * false if either side is null.
     */
    public boolean isWebcast(Event event) {
        return event != null && mWebcastEvent != null && event.getEventId() == mWebcastEvent.getEventId();
    }

    public int size() {
        return mEvents.size();
    }

    public Event getWebcast() {
        return mWebcastEvent;
    }

    /**
     * Returns the cached list itself, so changes made through it alter the cache.
     */
    public List<Event> getEvents() {
        return mEvents;
    }

    @Override
    public Iterator<Event> iterator() {
        // The copy-on-write iterator reflects the list as it was when the iterator was created.
        return mEvents.iterator();
    }

    public Event getLiveEvent() {
        return getLiveEvent(0);
    }

    /**
     * deltaToLive, in milliseconds, opens the window early: an event live from 10:00 to 11:00 with
     * deltaToLive 300000 matches from just after 9:55 until just before 11:00. Events missing
     * either date are skipped, and the first match in list order is returned.
     */
    public Event getLiveEvent(int deltaToLive) {
        Date today = new Date(ServerClock.currentTimeMillis());
        for (Event event : mEvents) {
            if (event.getLiveDate() != null && event.getLiveEndDate() != null
                    && today.getTime() > (event.getLiveDate().getTime() - deltaToLive)
                    && today.before(event.getLiveEndDate())) {
                return event;
            }
        }
        return null;
    }

    public int getIndexOfEvent(Event event) {
        return event != null ? mEvents.indexOf(event) : -1;
    }

    /**
     * Picks the event with the nearest future start, counting both live and VOD dates. Example
     * with now at 0: A is live at 100 with VOD at 500, B is live at -50 with VOD at 80. A sets
     * diff to 100, B's live time is past, and B's VOD delta of 80 is lower, so B wins. On a tie
     * the earlier event is kept.
     */
    public Event getUpcomingEvent() {
        long diff = Long.MAX_VALUE;
        long now = ServerClock.currentTimeMillis();
        Event event = null;

        for (Event e : mEvents) {
            long delta = e.getLiveDate().getTime() - now;
            if (delta < diff && delta > 0) {
                event = e;
                diff = delta;
            }
            delta = e.getVodDate().getTime() - now;
            if (delta < diff && delta > 0) {
                event = e;
                diff = delta;
            }
        }
        return event;
    }

    /**
     * Returns an absolute timestamp, not a delta: for B above the live time is past, so the VOD
     * time 80 is returned. Live is chosen only when it is in the future and before VOD, and 0
     * means nothing is upcoming.
     */
    public long getUpcomingTime() {
        long time = 0;
        long now = ServerClock.currentTimeMillis();
        Event e = getUpcomingEvent();
        if (e != null) {
            long live = e.getLiveDate().getTime() - now;
            long vod = e.getVodDate().getTime() - now;
            if (live > 0 && live < vod) {
                time = e.getLiveDate().getTime();
            } else if (vod > 0) {
                time = e.getVodDate().getTime();
            }
        }
        return time;
    }

    private void notifyEvent(int eventType) {
        // Unknown event types match no case and notify nobody.
        for (EventListener listener : mUserEventListeners) {
            switch (eventType) {
                case EVENT_ALL_EVENTS_UPDATED:
                case EVENT_EVENT_UPDATED:
                    listener.onEventsUpdated();
                    break;
            }
        }
    }

    /**
     * Adding the same listener twice keeps a single entry. The lock covers only add and remove,
     * while notifyEvent iterates the copy-on-write set directly.
     */
    public void addUserEventListener(EventListener l) {
        synchronized (mLock) {
            mUserEventListeners.add(l);
        }
    }

    public void removeUserEventListener(EventListener l) {
        synchronized (mLock) {
            mUserEventListeners.remove(l);
        }
    }

    public interface EventListener {
        void onEventsUpdated();
    }
}
