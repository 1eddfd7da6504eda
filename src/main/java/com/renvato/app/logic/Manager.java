/*
 * Serves process-wide manager instances through an enum singleton whose static getters create each
 * manager on first use and return that same instance afterwards. When the image manager is built
 * it is given a provider that turns a list index into local file paths and an overlay color. The
 * provider looks the event up in the events manager at call time and downloads the image, blocking
 * until the file is ready.
 */
package com.renvato.app.logic;

import com.renvato.api.RedBullApi;
import com.renvato.api.model.Event;
import com.renvato.app.graphics.ImageManager;
import com.renvato.app.widget.ParallaxImageView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import se.evrato.communicator.response.FileResponse;
import se.evrato.util.LogUtil;

public enum Manager {

    INSTANCE;

    /**
     * Static fields rather than enum instance fields; each stays null until its getter first runs.
     */
    private static ActionManager mActionManager;
    private static EventsManager mEventsManager;
    private static UserManager mUserManager;
    private static ImageManager mImageManager;

    public static EventsManager getEventsManager() {
        if (mEventsManager == null) {
            mEventsManager = new EventsManager();
        }
        return mEventsManager;
    }

    public static UserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = new UserManager();
        }
        return mUserManager;
    }

    public static ActionManager getActionManager() {
        if (mActionManager == null) {
            mActionManager = new ActionManager();
        }
        return mActionManager;
    }

    public static ImageManager getImageManager() {
        if (mImageManager == null) {
            mImageManager = new ImageManager();
            // The provider is attached once, when the image manager is first built.
            mImageManager.setImageProvider(new ParallaxImageView.ImageProvider() {
                @Override
                public String getBgImagePath(final int index) {
                    final EventsManager eventsManager = getEventsManager();
                    Event event = eventsManager.getEventByIndex(index);
                    // An index with no event, such as 5 in a three-event list, gives an empty
                    // path, while an event with no image URL gives null through getPathBlocking.
                    return event == null ? "" : getPathBlocking(event.getBgFormatted());
                }

                @Override
                public String getFgImagePath(int index) {
                    final EventsManager eventsManager = getEventsManager();
                    Event event = eventsManager.getEventByIndex(index);
                    return event == null ? "" : getPathBlocking(event.getFgFormatted());
                }

                @Override
                public String getLogoImagePath(int index) {
                    final EventsManager eventsManager = getEventsManager();
                    Event event = eventsManager.getEventByIndex(index);
                    return event == null ? "" : getPathBlocking(event.getLogoFormatted());
                }

                @Override
                public int getOverlaycolor(int index) {
                    final EventsManager eventsManager = getEventsManager();
                    Event event = eventsManager.getEventByIndex(index);
                    // With no event at the index the overlay color is 0.
                    return event != null ? event.getOverlayColor() : 0;
                }
            });
        }
        return mImageManager;
    }

    // Waits for the file download; null for a null url, "" on failure.
    private static String getPathBlocking(String imageUrl) {
        // future.get() holds the calling thread until the download completes, so each provider
        // call takes as long as the download. A non-ok response and both exception types all end
        // in an empty string, with the error logged.
        if (imageUrl != null) {
            final Future<FileResponse> future = RedBullApi.getFile(imageUrl, null);
            try {
                FileResponse response = future.get();
                if (response.isOk()) {
                    return response.getFile().getAbsolutePath();
                }
                LogUtil.e("redbull", response.getError().getMessage());
                return "";
            } catch (InterruptedException e) {
                LogUtil.e("redbull", e.getMessage());
            } catch (ExecutionException e) {
                LogUtil.e("redbull", e.getMessage());
            }
            return "";
        }
        return null;
    }
}
