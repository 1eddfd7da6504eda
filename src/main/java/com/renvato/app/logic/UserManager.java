/*
 * Keeps the signed-in user in memory and persists it in an encrypted file. Construction loads the
 * stored user without notifying anyone. Later changes go through setCurrentUser, which compares
 * the new user with the previous one, tells registered listeners about login or logout, and then
 * optionally writes or deletes the file.
 */
package com.renvato.app.logic;

import com.renvato.api.model.User;
import com.renvato.app.util.ApplicationContextHelper;
import com.renvato.security.EncryptedIOManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import se.evrato.communicator.cache.IOManager;

public class UserManager {

    /**
     * Name of the file that holds the stored user, used alike for reading, writing and deleting.
     */
    private static final String FILE_USER = "XCPHfCryxmmQPXxyCnJh";

    private final Object mUserLock = new Object();
    private User mCurrentUser = null;

    Set<OnUserStateChangeListener> mOnUserStateChangeListeners = new HashSet<OnUserStateChangeListener>();

    public UserManager() {
        loadUser(false);
    }

    /**
     * With triggerCallbacks the loaded user goes through change detection and listeners but is not
     * saved back; otherwise it is assigned without notifications. An IOException leaves the
     * current user unchanged.
     */
    public void loadUser(boolean triggerCallbacks) {
        final User user;
        try {
            user = (User) EncryptedIOManager.readObjectFromFile(ApplicationContextHelper.getApplicationContextDontThrow(), FILE_USER);
            if (triggerCallbacks) {
                setCurrentUser(user, false);
            } else {
                synchronized (mUserLock) {
                    mCurrentUser = user;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logout fires only on a change from non-null to null. Login fires when the new user is
     * non-null and not equal to the previous one, so setting an equal user again notifies nobody.
     * Listeners and the save both run while mUserLock is held, with the save after the
     * notifications.
     */
    void setCurrentUser(User user, boolean saveUser) {
        synchronized (mUserLock) {
            final User previousUser = mCurrentUser;
            mCurrentUser = user;
            if (user == null && previousUser != null) {
                onLoggedOut();
            } else if (user != null && (previousUser == null || !user.equals(previousUser))) {
                onLoggedIn(user);
            }
            if (saveUser) {
                saveUser(user);
            }
        }
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * A null user deletes the file instead of writing one.
     */
    void saveUser(User user) {
        if (user != null) {
            EncryptedIOManager.writeObjectToFile(ApplicationContextHelper.getApplicationContextDontThrow(), FILE_USER, user);
        } else {
            IOManager.deleteFile(ApplicationContextHelper.getApplicationContextDontThrow(), FILE_USER);
        }
    }

    public boolean isLoggedIn() {
        return mCurrentUser != null;
    }

    /**
     * This public entry point always persists the change.
     */
    public void setCurrentUser(final User user) {
        setCurrentUser(user, true);
    }

    public void onLoggedOut() {
        for (OnUserStateChangeListener l : mOnUserStateChangeListeners) {
            l.onUserLoggedOut();
        }
    }

    public void onLoggedIn(User user) {
        for (OnUserStateChangeListener l : mOnUserStateChangeListeners) {
            l.onUserLoggedIn(user);
        }
    }

    public void addOnUserEventListener(OnUserStateChangeListener l) {
        mOnUserStateChangeListeners.add(l);
    }

    public void removeOnUserEventListener(OnUserStateChangeListener l) {
        mOnUserStateChangeListeners.remove(l);
    }

    public interface OnUserStateChangeListener {
        void onUserLoggedIn(User user);
        void onUserLoggedOut();
    }
}
