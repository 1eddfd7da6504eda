// Stand-in for the YouTube Android Player API's YouTubeInitializationResult. The stand-in player
// always initialises, so there is no failed result (stubs/, not the vendor's code).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    ;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return null;
    }
}
