/*
 * Shows a comment form for an event at a video position and switches between a signed-out panel
 * with a Facebook sign-in button and a signed-in panel; progress appears as a separate loader
 * dialog fragment. handleUserState picks the panel from the user manager whenever the user
 * changes: on view creation, when the Facebook login activity returns a user, and after logout.
 * Posting reads the event id and player timestamp from the fragment arguments and sends them with
 * the current user's type, name and token. The nested listener hides the loader and then either
 * shows a connection error or builds a Comment for a SocialDialogListener. Logout cancels any
 * pending post before it clears the user.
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

import com.renvato.R;
import com.renvato.api.RedBullApi;
import com.renvato.api.model.Comment;
import com.renvato.api.model.Event;
import com.renvato.api.model.User;
import com.renvato.api.response.PostCommentResponse;
import com.renvato.app.activity.FacebookLoginActivity;
import com.renvato.app.graphics.RoundBitmapProcessor;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.Util;
import com.renvato.facebook.FacebookUserInfo;

import java.util.concurrent.Future;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;
import se.evrato.util.LogUtil;
import se.evrato.util.NewImageLoader;

public class SocialCommentDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, DialogInterface {

	/**
	 * A dismiss listener that also receives the posted comment; onResponse finds it by testing
	 * mOnDismissListener with instanceof.
	 */
	public static interface SocialDialogListener extends OnDismissListener {
		public void onCommentPosted(Comment comment);
	}

	private static final String TAG = SocialCommentDialog.class.getSimpleName();

	private static final String ARG_EVENT_ID = "event_id";
	private static final String ARG_PLAYER_TIMESTAMP = "player_timestamp";

	/**
	 * These are the values of mCurrentState. setState skips a state equal to the current one, and
	 * the initial -1 makes the first call always apply.
	 */
	private static final int STATE_USER_NOT_LOGGED_IN = 1;
	private static final int STATE_USER_LOGGED_IN = 2;
	private static final int STATE_LOADING = 3;

	private static final int REQUEST_CODE_FACEBOOK = 123;

	/**
	 * The loader dialog is shown under this tag, so setLoaderVisible(false) dismisses the same
	 * instance.
	 */
	private static final String DIALOG_LOADER_TAG = "dialog_loader_tag";

	private DialogInterface.OnDismissListener mOnDismissListener = null;

	private View mLoggedInView;
	private View mLoggedOutView;

	private ImageView mImgProfile;
	private TextView mTxtTitle;
	private TextView mTxtTime;
	private TextView mTxtValue;

	private Future<PostCommentResponse> mCommentRequest;

	private int mCurrentState = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.DialogTheme);
	}

	/**
	 * Puts the event id and player timestamp into the arguments, which setState, post, getEvent
	 * and the response listener read later.
	 */
	public static SocialCommentDialog newInstance(int eventId, long videoPlayerTimestamp) {
		SocialCommentDialog frag = new SocialCommentDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_EVENT_ID, eventId);
		args.putLong(ARG_PLAYER_TIMESTAMP, videoPlayerTimestamp);
		frag.setArguments(args);
		return frag;
	}

	public SocialCommentDialog setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_comment, container, false);

		mLoggedInView = v.findViewById(R.id.container_logged_in);
		mLoggedOutView = v.findViewById(R.id.container_not_logged_in);

		mImgProfile = (ImageView) mLoggedInView.findViewById(R.id.img_profile);
		mTxtTitle = (TextView) mLoggedInView.findViewById(R.id.txt_title);
		mTxtTime = (TextView) mLoggedInView.findViewById(R.id.txt_time);
		mTxtValue = (TextView) mLoggedInView.findViewById(R.id.txt_text);

		mLoggedOutView.findViewById(R.id.btn_facebook_auth).setOnClickListener(this);
		mLoggedOutView.findViewById(R.id.btn_cancel).setOnClickListener(this);

		mLoggedInView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mLoggedInView.findViewById(R.id.btn_post).setOnClickListener(this);
		mLoggedInView.findViewById(R.id.btn_logout).setOnClickListener(this);

		// Called after every view is bound because setState fills those views.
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
	public void onCancel(DialogInterface dialog) {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
		super.onCancel(dialog);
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

	private void animateView(View v, boolean visible) {
		if ((visible && v.getVisibility() == View.VISIBLE) || (!visible && v.getVisibility() != View.VISIBLE)) {
			return;
		}
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Shows or removes the loader dialog by tag, using the base class helpers.
	 */
	private void setLoaderVisible(boolean visible) {
		if (visible) {
			showDialogFragment(LoaderDialogFragment.newInstance(), DIALOG_LOADER_TAG);
		} else {
			dismissDialog(DIALOG_LOADER_TAG);
		}
	}

	/**
	 * Switches the panels and the loader for a state. The logged-in case fills the name, the
	 * formatted player time and the round profile image and clears the draft text; a state equal
	 * to the current one is ignored.
	 */
	private void setState(int state) {
		if (mCurrentState == state) {
			return;
		}
		switch (state) {
			case STATE_USER_NOT_LOGGED_IN:
				animateView(mLoggedInView, false);
				animateView(mLoggedOutView, true);
				setLoaderVisible(false);
				break;

			case STATE_USER_LOGGED_IN:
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
				setLoaderVisible(false);
				break;

			case STATE_LOADING:
				setLoaderVisible(true);
				animateView(mLoggedOutView,false);
				animateView(mLoggedInView,false);
				break;

		}

		mCurrentState = state;
	}

	/**
	 * Interrupts a comment request that has not finished; an absent or completed request is left
	 * alone. logout calls this so that a request still running with the old user's token is
	 * cancelled before the user is cleared.
	 */
	private void cancelPending() {
		if (mCommentRequest != null && !mCommentRequest.isDone()) {
			mCommentRequest.cancel(true);
		}
	}

	/**
	 * Refuses to start while a request is pending, then sends the typed text with the current
	 * user's type, full name and token. The loader stays up until CommentResponseListener hides
	 * it.
	 */
	public void post() {
		if (mCommentRequest != null && !mCommentRequest .isDone()) {
			return;
		}
		User user = Manager.getUserManager().getCurrentUser();

		String text = mTxtValue.getText() != null ? mTxtValue.getText().toString() : "";
		final int eventId = getArguments().getInt(ARG_EVENT_ID);
		long timestamp = getArguments().getLong(ARG_PLAYER_TIMESTAMP);
		String userType = user.getUserType();
		String userName = user.getFullName();
		String token = user.getAccessToken();

		mCommentRequest = RedBullApi.Event.comment(eventId, timestamp, text, userType, userName, token, new CommentResponseListener());
		setLoaderVisible(true);
	}

	/**
	 * The result comes back in onActivityResult under REQUEST_CODE_FACEBOOK.
	 */
	public void loginFacebook() {
		startActivityForResult(new Intent(getActivity(), FacebookLoginActivity.class), REQUEST_CODE_FACEBOOK);
	}

	/**
	 * Cancels any pending post and clears the user, then fades the form out and shows the loader.
	 * After 500 ms it removes the form and calls handleUserState, which chooses the signed-out
	 * panel and so also dismisses the loader.
	 */
	public void logout() {
		cancelPending();
		Manager.getUserManager().setCurrentUser(null);

		Animation animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		Animation animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		// fillAfter holds the faded-out look once the animation ends, so the form stays invisible
		// until the runnable sets it to GONE.
		animationOut.setFillAfter(true);

		mLoggedInView.startAnimation(animationOut);
		setLoaderVisible(true);

		mLoggedOutView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The held animation has to be cleared here, or its fill-after state would still
				// apply when the form is shown again.
				mLoggedInView.clearAnimation();
				mLoggedInView.setAnimation(null);
				mLoggedInView.setVisibility(View.GONE);
				handleUserState();
			}
		}, 500);
	}

	/**
	 * The full name is the first and last name joined by a space; for example, first "Jo" and last
	 * "Ng" give "Jo Ng". An analytics event is logged before the panels are refreshed.
	 */
	protected void onFacebookUserRetrieved(FacebookUserInfo user, String token) {
		LogUtil.d(TAG, "onFacebookUserRetrieved: " + user);
		User u = new User();
		u.setAccessToken(token);
		u.setFullName(new StringBuilder().append(user.getFirstName()).append(" ").append(user.getLastName()).toString());
		u.setUserName(user.getUserName());
		u.setUserType("facebook");
		u.setImageUrl(getString(R.string.facebook_image_url, user.getUserName()));
		Manager.getUserManager().setCurrentUser(u);
		FlurryHelper.logEvent("Did connect with Facebook");
		handleUserState();
	}

	/**
	 * Looks up the event by the id stored in the arguments. The result can be null, and onResponse
	 * checks for that before logging.
	 */
	protected Event getEvent() {
		return Manager.getEventsManager().getEventById(getArguments().getInt(ARG_EVENT_ID));
	}

	private void showLoginErrorDialog() {
		AlertDialogFragment frag = AlertDialogFragment.newInstance(
				R.string.dialog_login_error_title, R.string.dialog_login_error_description, R.string.dialog_btn_ok);
		// The dialog is not cancelable, so the user has to press OK to close it.
		frag.setCancelable(false);
		showDialogFragment(frag);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_FACEBOOK:
				if (resultCode == Activity.RESULT_OK) {
					FacebookUserInfo userInfo = (FacebookUserInfo) data.getSerializableExtra("facebook_user");
					String token = data.getStringExtra("facebook_access_token");
					onFacebookUserRetrieved(userInfo, token);
				} else {
					showLoginErrorDialog();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * On error the listener hides the loader and shows the connection error alert, keeping the
	 * form and the typed text so the user can try again.
	 */
	class CommentResponseListener implements ResponseListener<PostCommentResponse> {

		@Override
		public void onError(Throwable cause, Request<? extends PostCommentResponse> request) {
			LogUtil.d(TAG, "Error sending comment to server: " + cause.getMessage(), cause);
			setLoaderVisible(false);
			showAlertDialog(DIALOG_TYPE_CONNECTION_ERROR);
		}

		@Override
		public void onResponse(PostCommentResponse response, Request<? extends PostCommentResponse> request) {
			LogUtil.d(TAG, "Success sending comment to server: " + response);

			setLoaderVisible(false);
			dismiss();

			// The comment is built from the server response, so its id, body and timestamp are the
			// ones the server returned.
			Comment comment = new Comment();
			comment.setAuthor(response.getName());
			comment.setEventId(getArguments().getInt(ARG_EVENT_ID));
			comment.setId(response.getCid());
			comment.setText(response.getCommentBody().getValue());
			comment.setTimestamp(response.getCommentTimestamp().getValue());
			// The image comes from whoever is the current user when the response arrives; it is
			// null if no user remains.
			comment.setImage(Manager.getUserManager().getCurrentUser() != null ? Manager.getUserManager().getCurrentUser().getImageUrl() : null);

			// Only a SocialDialogListener receives the comment; other dismiss listeners are just
			// told about the dismissal.
			if (mOnDismissListener instanceof SocialDialogListener) {
				((SocialDialogListener)mOnDismissListener).onCommentPosted(comment);
			}
			dismiss();

			// The analytics event carries the event title, and it is skipped when no event matches
			// the stored id.
			Event event = getEvent();
			if (event != null) {
				FlurryHelper.logEvent("Event", new String[]{"Did post comment", event.getTitle()});
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_facebook_auth:
				loginFacebook();
				break;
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
