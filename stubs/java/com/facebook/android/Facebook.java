// Stand-in for the Facebook SDK's Facebook class (login and Graph requests): sign-in answers at
// once with one local user, whose user name and names are the string settings facebook_user_* of
// res/values/settings_facebook.xml, and "me" answers with that user. No network, no dialog
// (stubs/, not the vendor's code).
package com.facebook.android;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.renvato.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private Resources mResources;
    private String mAccessToken;

    /**
     * The app id is not needed by the local sign-in.
     */
    public Facebook(String appId) {
    }

    public void authorize(Activity activity, DialogListener listener) {
        mResources = activity.getResources();
        mAccessToken = "local-" + mResources.getString(R.string.facebook_user_id);
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        listener.onComplete(values);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Answers "me" with the signed-in user as the Graph API's JSON.
     */
    public String request(String graphPath) throws IOException {
        if (mAccessToken == null || !"me".equals(graphPath)) {
            throw new IOException("Not signed in, or not a path of the local user: " + graphPath);
        }
        try {
            return new JSONObject()
                    .put("username", mResources.getString(R.string.facebook_user_id))
                    .put("first_name", mResources.getString(R.string.facebook_user_first_name))
                    .put("last_name", mResources.getString(R.string.facebook_user_last_name))
                    .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
