/*
 * Runs the Facebook authorization flow as soon as it is created and returns the result to its
 * caller. When the user is fetched, it finishes with RESULT_OK carrying the user info and access
 * token. On a Facebook error, dialog error or cancel, it finishes with the RESULT_CANCELED set
 * before authorizing.
 */
package com.renvato.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.renvato.facebook.FacebookActivity;
import com.renvato.facebook.FacebookUserInfo;

public class FacebookLoginActivity extends FacebookActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		authorize();
	}

	@Override
	protected void onFacebookUserInfoFetch() {

	}

	@Override
	protected void onFacebookUserGrabbed(FacebookUserInfo info) {
		Intent data = new Intent();
		data.putExtra("facebook_user", info);
		data.putExtra("facebook_access_token", getFacebookAccessToken());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onFacebookError(FacebookError e) {
		finish();
	}

	@Override
	protected void onError(DialogError e) {
		finish();
	}

	@Override
	protected void onCancel() {
		finish();
	}

}
