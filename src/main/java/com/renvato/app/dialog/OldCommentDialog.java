/*
 * Shows a comment form for an event at a video position and switches between a signed-out panel, a
 * signed-in panel and an inline loader. setState picks the visible panel, and it is driven by
 * handleUserState whenever the current user changes: on view creation, when a Facebook user comes
 * in through the parent class, when the Twitter login activity returns, on a login error and after
 * logout. Posting reads the event id and player timestamp from the fragment arguments and sends
 * them with the current user's credentials. The nested listener then hides the loader and, on
 * success, builds a Comment and hands it to the dismiss listener if that listener is a
 * SocialDialogListener. Only one post can be pending at a time, tracked by the stored Future.
 */
package com.renvato.app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.renvato.R;
import com.renvato.api.RedBullApi;
import com.renvato.api.model.Comment;
import com.renvato.api.model.User;
import com.renvato.api.response.PostCommentResponse;
import com.renvato.app.activity.TwitterLoginActivity;
import com.renvato.app.graphics.RoundBitmapProcessor;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Util;

import java.util.concurrent.Future;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;
import se.evrato.util.LogUtil;
import se.evrato.util.NewImageLoader;

public class OldCommentDialog extends FacebookDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, DialogInterface {

	/**
	 * A dismiss listener that also receives the posted comment. The response handler tests
	 * mOnDismissListener with instanceof, so passing one of these to setOnDismissListener is how a
	 * caller gets the comment.
	 */
	public static interface SocialDialogListener extends OnDismissListener {
		public void onCommentPosted(Comment comment);
	}

	private static final String TAG = OldCommentDialog.class.getSimpleName();

	private static final String ARG_EVENT_ID = "event_id";
	private static final String ARG_PLAYER_TIMESTAMP = "player_timestamp";

	/**
	 * These are the values of mCurrentState. setState ignores a request equal to the current
	 * state, so the initial -1 makes sure the first call always applies.
	 */
	private static final int STATE_USER_NOT_LOGGED_IN = 1;
	private static final int STATE_USER_LOGGED_IN = 2;
	private static final int STATE_LOADING = 3;

	private static final int REQUEST_CODE_TWITTER = 123;

	private DialogInterface.OnDismissListener mOnDismissListener = null;

	private View mLoggedInView;
	private View mLoggedOutView;
	private View mLoader;

	private ImageView mImgProfile;
	private TextView mTxtTitle;
	private TextView mTxtTime;
	private TextView mTxtValue;

	/**
	 * Holds the last comment request; post refuses to start a new one while this one is not done.
	 */
	private Future<PostCommentResponse> mCommentRequest;

	private int mCurrentState = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.DialogTheme);
	}

	/**
	 * Stores the event id and player timestamp in the arguments bundle, which setState, post and
	 * the response listener read back later, so instances should be created through this factory.
	 */
	public static OldCommentDialog newInstance(int eventId, long videoPlayerTimestamp) {
		OldCommentDialog frag = new OldCommentDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_EVENT_ID, eventId);
		args.putLong(ARG_PLAYER_TIMESTAMP, videoPlayerTimestamp);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Returns this so the call can be chained after newInstance. The listener is also the channel
	 * through which onCommentPosted is delivered.
	 */
	public OldCommentDialog setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_comment, container, false);

		mLoggedInView = v.findViewById(R.id.container_logged_in);
		mLoggedOutView = v.findViewById(R.id.container_not_logged_in);
		mLoader = v.findViewById(R.id.loader);

		mImgProfile = (ImageView) mLoggedInView.findViewById(R.id.img_profile);
		mTxtTitle = (TextView) mLoggedInView.findViewById(R.id.txt_title);
		mTxtTime = (TextView) mLoggedInView.findViewById(R.id.txt_time);
		mTxtValue = (TextView) mLoggedInView.findViewById(R.id.txt_text);

		mLoggedOutView.findViewById(R.id.btn_cancel).setOnClickListener(this);

		mLoggedInView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mLoggedInView.findViewById(R.id.btn_post).setOnClickListener(this);
		mLoggedInView.findViewById(R.id.btn_logout).setOnClickListener(this);

		// This runs after every view field is bound, because setState writes into those fields; it
		// selects the panel that matches the current login state.
		handleUserState();

		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public void cancel() {
		dismiss();
	}

	private void handleUserState() {
		if (Manager.getUserManager().isLoggedIn()) {
			setState(STATE_USER_LOGGED_IN);
		} else {
			setState(STATE_USER_NOT_LOGGED_IN);
		}
	}

	/**
	 * Despite its name, this only toggles between VISIBLE and GONE. It returns early when the view
	 * already matches and treats INVISIBLE as hidden, so asking a GONE or INVISIBLE view to hide
	 * does nothing.
	 */
	private void animateView(View v, boolean visible) {
		if ((visible && v.getVisibility() == View.VISIBLE) || (!visible && v.getVisibility() != View.VISIBLE)) {
			return;
		}
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Switches the three containers for the requested state and records it. The logged-in case
	 * also fills the name and the formatted player time, loads the round profile image and clears
	 * the text field, so entering that state again resets the draft.
	 */
	private void setState(int state) {
		if (mCurrentState == state) {
			return;
		}
		switch (state) {
			case STATE_USER_NOT_LOGGED_IN:
				animateView(mLoggedInView, false);
				animateView(mLoggedOutView, true);
				animateView(mLoader, false);
				break;

			case STATE_USER_LOGGED_IN:
				// This case is reached from handleUserState only after isLoggedIn returned true,
				// so a current user is expected here.
				User user = Manager.getUserManager().getCurrentUser();
				String fullName = user.getFullName();
				mTxtTitle.setText(fullName);
				String timestamp = Util.stringForTime(getArguments().getLong(ARG_PLAYER_TIMESTAMP));
				mTxtTime.setText(timestamp);
				NewImageLoader.Loader loader = new NewImageLoader.Loader();
				loader.cache().forcePng().setImageUrl(user.getImageUrl()).setBitmapProcessors(new RoundBitmapProcessor()).setImageView(mImgProfile).load();
				mTxtValue.setText("");

				mLoggedOutView.setVisibility(View.GONE);
				animateView(mLoggedInView, true);
				mLoader.setVisibility(View.GONE);

				break;

			case STATE_LOADING:
				animateView(mLoader, true);
				animateView(mLoggedOutView,false);
				animateView(mLoggedInView,false);
				break;

		}

		mCurrentState = state;
	}

	@Override
	protected void onFacebookUserRetrieved(GraphUser user) {
		LogUtil.d(TAG, "onFacebookUserRetrieved: " + user);
		User u = new User();
		u.setAccessToken(Session.getActiveSession().getAccessToken());
		u.setFullName(user.getName());
		u.setUserName(user.getUsername());
		u.setUserType("facebook");
		u.setImageUrl(getString(R.string.facebook_image_url, user.getUsername()));
		Manager.getUserManager().setCurrentUser(u);
		handleUserState();
	}

	/**
	 * The Twitter screen name serves as both the full name and the user name, and it also fills
	 * the image URL template.
	 */
	protected void onTwitterUserRetrieved(TwitterLoginActivity.TwitterUserInfo user) {
		LogUtil.d(TAG, "onTwitterUserRetrieved: " + user);
		User u = new User();
		u.setAccessToken(user.getAccessToken());
		u.setFullName(user.getScreenName());
		u.setUserName(user.getScreenName());
		u.setUserType("twitter");
		u.setImageUrl(getString(R.string.twitter_image_url, user.getScreenName()));
		Manager.getUserManager().setCurrentUser(u);
		handleUserState();
	}

	/**
	 * Sends the typed text with the event id, the player timestamp and the user's type, full name
	 * and token. The loader is shown after the request is issued, and CommentResponseListener
	 * hides it again.
	 */
	public void post() {
		// A request that is still pending blocks another tap, so a double tap does not send the
		// comment twice.
		if (mCommentRequest != null && !mCommentRequest .isDone()) {
			return;
		}
		User user = Manager.getUserManager().getCurrentUser();
		// A logout clears the user before the form is hidden; a tap in between sends nothing.
		if (user == null) {
			return;
		}

		// A null text value is sent as an empty string.
		String text = mTxtValue.getText() != null ? mTxtValue.getText().toString() : "";
		final int eventId = getArguments().getInt(ARG_EVENT_ID);
		long timestamp = getArguments().getLong(ARG_PLAYER_TIMESTAMP);
		String userType = user.getUserType();
		String userName = user.getFullName();
		String token = user.getAccessToken();

		mCommentRequest = RedBullApi.Event.comment(eventId, timestamp, text, userType, userName, token, new CommentResponseListener());
		animateView(mLoader, true);
	}

	public void loginTwitter() {
		Intent intent = new Intent(getActivity(), TwitterLoginActivity.class);
		startActivityForResult(intent, REQUEST_CODE_TWITTER);
	}

	/**
	 * Closes the Facebook session and clears its token if one exists, then clears the current user
	 * and the active session. It fades the form out and the loader in, and after 800 ms hides the
	 * form and calls handleUserState, which now chooses the signed-out panel.
	 */
	public void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		Manager.getUserManager().setCurrentUser(null);
		Session.setActiveSession(null);

		Animation animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		Animation animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

		mLoggedInView.startAnimation(animationOut);
		mLoader.startAnimation(animationIn);

		// The delay gives the fades time to play before the visibility switch; posting through the
		// view runs the runnable on the UI thread.
		mLoggedOutView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mLoggedInView.setVisibility(View.GONE);
				handleUserState();
			}
		}, 800);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtil.d(TAG, "onActivityResult");

		switch (requestCode) {
			case REQUEST_CODE_TWITTER: 
				if (resultCode == Activity.RESULT_OK) {
					LogUtil.d(TAG, "onActivityResult with OK result");
					// The login activity returns the user info as the "twitter_user" serializable
					// extra.
					TwitterLoginActivity.TwitterUserInfo userInfo = (TwitterLoginActivity.TwitterUserInfo) data.getSerializableExtra("twitter_user");
					onTwitterUserRetrieved(userInfo);
				} else {
					onUserRetrievalError();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onUserRetrievalError() {
		Manager.getUserManager().setCurrentUser(null);
		handleUserState();
	}

	@Override
	protected void onRetrievingFacebookUser() {
	}

	/**
	 * On error the listener only hides the loader, which leaves the form and the typed text in
	 * place so the user can try again.
	 */
	class CommentResponseListener implements ResponseListener<PostCommentResponse> {

		@Override
		public void onError(Throwable cause, Request<? extends PostCommentResponse> request) {
			LogUtil.d(TAG, "Error sending comment to server: " + cause.getMessage(), cause);
			animateView(mLoader, false);
		}

		@Override
		public void onResponse(PostCommentResponse response, Request<? extends PostCommentResponse> request) {
			LogUtil.d(TAG, "Success sending comment to server: " + response);

			animateView(mLoader, false);
			dismiss();

			// The comment is rebuilt from the server response instead of the local text, so its
			// id, body and timestamp are the ones the server returned.
			Comment comment = new Comment();
			comment.setAuthor(response.getName());
			comment.setEventId(getArguments().getInt(ARG_EVENT_ID));
			comment.setId(response.getUid());
			comment.setText(response.getCommentBody().getValue());
			comment.setTimestamp(response.getCommentTimestamp().getValue());

			// Only a listener that implements SocialDialogListener receives the comment; a plain
			// OnDismissListener just sees the dismissal.
			if (mOnDismissListener instanceof SocialDialogListener) {
				((SocialDialogListener)mOnDismissListener).onCommentPosted(comment);
			}
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				dismiss();
				break;
			case R.id.btn_post:
				post();
				break;
			case R.id.btn_logout:
				logout();
				break;		  
		}
	}
}
