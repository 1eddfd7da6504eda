package com.renvato.facebook;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renvato.R;

import org.json.JSONObject;

/**
 * Signs in to Facebook and fetches the user. A subclass starts it with authorize() and is told
 * the outcome through the callbacks: the fetch starting, then the user, or an error or cancel.
 */
public abstract class FacebookActivity extends Activity {

	private Facebook mFacebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
	}

	protected void authorize() {
		mFacebook.authorize(this, new Facebook.DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				fetchUserInfo();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				FacebookActivity.this.onFacebookError(e);
			}

			@Override
			public void onError(DialogError e) {
				FacebookActivity.this.onError(e);
			}

			@Override
			public void onCancel() {
				FacebookActivity.this.onCancel();
			}
		});
	}

	protected String getFacebookAccessToken() {
		return mFacebook.getAccessToken();
	}

	/**
	 * Fetches "me" off the main thread; the outcome comes back on it.
	 */
	private void fetchUserInfo() {
		onFacebookUserInfoFetch();
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				try {
					JSONObject me = new JSONObject(mFacebook.request("me"));
					return new FacebookUserInfo(me.optString("first_name"), me.optString("last_name"), me.optString("username"));
				} catch (Exception e) {
					return new FacebookError(e.getMessage());
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof FacebookUserInfo) {
					onFacebookUserGrabbed((FacebookUserInfo) result);
				} else {
					onFacebookError((FacebookError) result);
				}
			}
		}.execute();
	}

	protected abstract void onFacebookUserInfoFetch();

	protected abstract void onFacebookUserGrabbed(FacebookUserInfo info);

	protected abstract void onFacebookError(FacebookError e);

	protected abstract void onError(DialogError e);

	protected abstract void onCancel();
}
