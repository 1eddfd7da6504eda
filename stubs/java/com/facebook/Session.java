// Stand-in for the Facebook SDK's Session: holds the active session and its token, with only the
// members the app calls. Nothing here talks to Facebook (stubs/, not the vendor's code).
package com.facebook;

public class Session {

    private static Session sActiveSession;

    private String mAccessToken;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
    }
}
