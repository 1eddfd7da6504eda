package com.renvato.app.dialog;

import com.facebook.model.GraphUser;

/**
 * Dialog fragment that is told how a Facebook user is being retrieved: when the retrieval
 * starts, the user once retrieved, or that it failed.
 */
public abstract class FacebookDialogFragment extends BaseDialogFragment {

	protected abstract void onRetrievingFacebookUser();

	protected abstract void onFacebookUserRetrieved(GraphUser user);

	protected abstract void onUserRetrievalError();
}
