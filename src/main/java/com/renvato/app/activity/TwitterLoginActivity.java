package com.renvato.app.activity;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Twitter sign-in. Its result is RESULT_OK with the signed-in user under "twitter_user", or any
 * other result when nobody signed in. No Twitter sign-in is available to this app, so it always
 * ends with RESULT_CANCELED.
 */
public class TwitterLoginActivity extends Activity {

	public static class TwitterUserInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private String mAccessToken;
		private String mScreenName;

		public TwitterUserInfo(String accessToken, String screenName) {
			mAccessToken = accessToken;
			mScreenName = screenName;
		}

		public String getAccessToken() {
			return mAccessToken;
		}

		public String getScreenName() {
			return mScreenName;
		}

		@Override
		public String toString() {
			return "TwitterUserInfo [" + mScreenName + "]";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
