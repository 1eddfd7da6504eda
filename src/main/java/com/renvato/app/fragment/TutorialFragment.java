/*
 * Runs a timed, full-screen tutorial over the host activity, then closes itself. onActivityCreated
 * calls start(), which records the start time, fades the root in and posts delayed runnables:
 * title, next and explore hints with arrows, their fade-out at 9.2 s while the line draws in, the
 * indicator, and two slides of the peek view, each paired with a simulated swipe sent through the
 * activity as TutorialCallback. Taps on the background close it only after SKIP_ALLOWED_DURATION,
 * the skip button closes it at once, and a runnable closes it at TOTAL_ANIMATION_DURATION.
 * finishInternal plays the exit animation and dismisses afterwards, once only. Every runnable
 * checks getActivity(), so nothing touches the fragment after it is detached.
 */
package com.renvato.app.fragment;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.renvato.R;
import com.renvato.app.widget.ArrowView;
import com.renvato.app.widget.util.TouchSim;

public class TutorialFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Background taps are ignored for the first 12000 ms; the auto-close at 283 uses the same
	 * 12000 ms.
	 */
	private static final int SKIP_ALLOWED_DURATION = 12 * 1000;
	private static final int TOTAL_ANIMATION_DURATION = 12 * 1000;

	private static final int IN_ANIMATION_DELAY_TITLE = 1000;
	private static final int IN_ANIMATION_DELAY_TOP_BOTTOM = 3000;
	/**
	 * 3000 + 3250 = 6250 ms after start.
	 */
	private static final int IN_ANIMATION_DELAY_LEFT_RIGHT = IN_ANIMATION_DELAY_TOP_BOTTOM + 3250;
	private static final int IN_ANIMATION_DELAY_LINE = 9200;
	private static final int IN_ANIMATION_DELAY_INDICATOR = 10100;

	public static final String EXTRA_TUTORIAL_DISPLAY_COUNT = "EXTRA_TUTORIAL_DISPLAY_COUNT";

	private long mStartTime;

	private View mBtnSkip;

	private View mExploreEvent;

	private View mTitle;

	private View mNextEvent;

	private View mPreviousEvent;

	private View mEventsOverview;

	private View mLine;

	private View mYouAreHere;

	private View mRoot;

	/**
	 * Set on the first finish so later taps and the auto-close cannot restart the exit animation;
	 * never reset.
	 */
	private boolean mIsFinishing = false;

	private View mPeek;

	/**
	 * The host activity must implement this, as start() casts getActivity() to it and a different
	 * host throws ClassCastException.
	 */
	public interface TutorialCallback {
		public void simulateTouch(TouchSim.Builder builder);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Frameless, full-screen style so the tutorial covers the whole activity.
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme_Fullscreen);
	}

	public static TutorialFragment newInstance() {
		TutorialFragment frag = new TutorialFragment();

		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tutorial, container, false);

		mTitle = v.findViewById(R.id.txt_title);
		mNextEvent = v.findViewById(R.id.next_event);
		mPreviousEvent = v.findViewById(R.id.previous_event);
		mExploreEvent = v.findViewById(R.id.explore_event);
		mEventsOverview = v.findViewById(R.id.events_overrview);
		mYouAreHere = v.findViewById(R.id.you_are_here);
		mLine = v.findViewById(R.id.line);
		mBtnSkip = v.findViewById(R.id.btn_skip);
		mBtnSkip.setOnClickListener(this);

		// clip drawing to the drawable bounds so the line can be drawn in
		mLine.setBackgroundDrawable(new ColorDrawable(Color.WHITE) {
			@Override
			public void draw(Canvas canvas) {
				// Saves only the clip state, so the restore after drawing undoes clipRect and
				// later drawing on the canvas is not clipped.
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(getBounds());
				super.draw(canvas);
				canvas.restore();
			}
		});

		mPeek = v.findViewById(R.id.tutorial_peek);

		mNextEvent.forceLayout();

		// Hidden until start() makes it visible and fades it in; the id lets onClick tell
		// background taps from the skip button.
		v.setVisibility(View.INVISIBLE);
		v.setOnClickListener(this);
		v.setId(R.id.root_tutorial);

		mRoot = v;
		return v;
	}

	private void start() {
		// record our start time
		mStartTime = SystemClock.elapsedRealtime();

		// show the main root view
		mRoot.setVisibility(View.VISIBLE);
		mRoot.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

		mTitle.postDelayed(new AnimationRunnable(AnimationUtils
				.loadAnimation(getActivity(), R.anim.contract_in), mTitle,
				null), IN_ANIMATION_DELAY_TITLE);

		mNextEvent.postDelayed(new AnimationRunnable(AnimationUtils
				.loadAnimation(getActivity(), R.anim.in_from_bottom), mNextEvent,
				(ArrowView) mNextEvent.findViewById(R.id.arrow)), IN_ANIMATION_DELAY_TOP_BOTTOM);

		mExploreEvent.postDelayed(new AnimationRunnable(AnimationUtils
				.loadAnimation(getActivity(), R.anim.in_from_right), mExploreEvent,
				(ArrowView) mExploreEvent.findViewById(R.id.arrow)), IN_ANIMATION_DELAY_LEFT_RIGHT);

		// At 9200 ms the title and both hints fade out while the line starts drawing in.
		mNextEvent.postDelayed(new HideRunnable(mNextEvent), IN_ANIMATION_DELAY_LINE);
		mExploreEvent.postDelayed(new HideRunnable(mExploreEvent), IN_ANIMATION_DELAY_LINE);
		mTitle.postDelayed(new HideRunnable(mTitle), IN_ANIMATION_DELAY_LINE);

		mLine.postDelayed(new AnimationRunnable(AnimationUtils.loadAnimation(
				getActivity(), R.anim.draw_in_from_bottom), mLine, null), IN_ANIMATION_DELAY_LINE);

		mYouAreHere.postDelayed(new AnimationRunnable(AnimationUtils
				.loadAnimation(getActivity(), R.anim.contract_in), mYouAreHere,
				null), IN_ANIMATION_DELAY_INDICATOR);

		// Auto-close goes through the same path as a tap on the background, so it is subject to
		// hasFinishedAnimation(). Once the tutorial is gone (cancelled with back) it does nothing.
		mRoot.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (getActivity() != null) {
					onClick(mRoot);
				}
			}
		}, TOTAL_ANIMATION_DURATION);
		// simulated user input
		TutorialCallback callback = (TutorialCallback) getActivity();

		// params
		int peekBottomSize = getResources().getDimensionPixelSize(R.dimen.tutorial_peek_bottom);
		// Peek sizes in pixels and timings in milliseconds come from resources, so the slides and
		// simulated swipes share one set of values.
		int peekRightSize = getResources().getDimensionPixelSize(R.dimen.tutorial_peek_right);

		int peekBottomDelayMillis = getResources().getInteger(
				R.integer.tutorial_peek_bottom_delay_millis);
		int peekBottomDurationMillis = getResources().getInteger(
				R.integer.tutorial_peek_bottom_duration_millis);
		int peekBottomHoldMillis = getResources().getInteger(
				R.integer.tutorial_peek_bottom_hold_millis);
		int peekBottomReleaseMillis = getResources().getInteger(
				R.integer.tutorial_peek_bottom_release_millis);

		int peekRightDelayMillis = getResources().getInteger(
				R.integer.tutorial_peek_right_delay_millis);
		int peekRightDurationMillis = getResources().getInteger(
				R.integer.tutorial_peek_right_duration_millis);
		int peekRightHoldMillis = getResources().getInteger(
				R.integer.tutorial_peek_right_hold_millis);
		int peekRightReleaseMillis = getResources().getInteger(
				R.integer.tutorial_peek_right_release_millis);

		// animations to peek
		final Interpolator peekThereInterpolator = new DecelerateInterpolator();
		final Interpolator peekBackInterpolator = new DecelerateInterpolator();

		// Right peek slides the view left by peekRightSize and back; bottom peek slides it up by
		// peekBottomSize and back.
		Animation peekRightThere = new TranslateAnimation(0, -peekRightSize, 0, 0);
		Animation peekRightBack = new TranslateAnimation(-peekRightSize, 0, 0, 0);
		
		Animation peekBottomThere = new TranslateAnimation(0, 0, 0, -peekBottomSize);
		Animation peekBottomBack = new TranslateAnimation(0, 0, -peekBottomSize, 0);
		
		// keep final state
		peekRightThere.setFillAfter(true);
		// Fill-after holds the view at its peeked offset until the back animation is started.
		peekBottomThere.setFillAfter(true);

		// also revert
		peekRightBack.setFillAfter(true);

		peekBottomBack.setFillAfter(true);

		peekRightThere.setInterpolator(peekThereInterpolator);
		peekBottomThere.setInterpolator(peekThereInterpolator);
		peekRightBack.setInterpolator(peekBackInterpolator);
		peekBottomBack.setInterpolator(peekBackInterpolator);

		peekRightThere.setDuration(peekRightDurationMillis);
		peekRightBack.setDuration(peekRightReleaseMillis);
		peekBottomThere.setDuration(peekBottomDurationMillis);
		peekBottomBack.setDuration(peekBottomReleaseMillis);

		// animate the peek view together with a simulated swipe
		mPeek.postDelayed(
				new AnimationRunnable(peekBottomThere, mPeek, null) {
					@Override
					public void run() {
						if (getActivity() != null) {
							super.run();

							// Drags up by peekBottomSize, holds, drags down by 80% of it and
							// cancels, e.g. 100 px up and 80 px down.
							callback.simulateTouch(new TouchSim.Builder()
									.swipe(0, -peekBottomSize, peekBottomDurationMillis,
											peekThereInterpolator)
									.pause(peekBottomHoldMillis)
									.swipe(0, Math.round(peekBottomSize * 0.8f), peekBottomReleaseMillis,
											peekBackInterpolator).cancel());
						}
					}
				}, peekBottomDelayMillis);

		// Starts the slide back at delay + duration + hold, the moment the simulated release swipe
		// begins.
		mPeek.postDelayed(new AnimationRunnable(peekBottomBack, mPeek, null),
				peekBottomDelayMillis + peekBottomDurationMillis + peekBottomHoldMillis);

		mPeek.postDelayed(new AnimationRunnable(peekRightThere, mPeek, null) {
			@Override
			public void run() {
				if (getActivity() != null) {
					super.run();

					callback.simulateTouch(new TouchSim.Builder()
							.swipe(-peekRightSize, 0, peekRightDurationMillis,
									peekThereInterpolator)
							.pause(peekRightHoldMillis)
							.swipe(Math.round(peekRightSize * 0.8f), 0, peekRightReleaseMillis,
									peekBackInterpolator).cancel());
				}
			}
		}, peekRightDelayMillis);

		// Same timing as the bottom peek: the back slide starts when the simulated release swipe
		// does.
		mPeek.postDelayed(new AnimationRunnable(peekRightBack, mPeek, null),
				peekRightDelayMillis + peekRightDurationMillis + peekRightHoldMillis);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private boolean hasFinishedAnimation() {
		// True once more than 12000 ms have passed since start(), e.g. a tap at 11000 ms is
		// ignored.
		return SystemClock.elapsedRealtime() - mStartTime > SKIP_ALLOWED_DURATION;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// start first thing
		start();
	}

	private void finishInternal() {
		if (!mIsFinishing) {
			mIsFinishing = true;

			// dismiss once the exit animation has run
			mRoot.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.expand_out));
			// Dismisses after anim_duration_fast ms so the exit animation can finish, and only
			// while still attached.
			mRoot.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null) {
						dismiss();
					}
				}
			}, getResources().getInteger(R.integer.anim_duration_fast));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_tutorial:
			if (hasFinishedAnimation()) {
				finishInternal();
			}
			break;

		case R.id.btn_skip:
			finishInternal();
			break;

		default:
			break;
		}
	}

	/**
	 * Makes its view visible, starts the animation and the optional arrow; start() subclasses it
	 * to add simulated touches to run().
	 */
	private class AnimationRunnable implements Runnable {

		protected Animation animation;
		protected View view;
		protected ArrowView arrowView;

		public AnimationRunnable(Animation animation, View target, ArrowView arrowView) {
			this.animation = animation;
			this.view = target;
			this.arrowView = arrowView;
		}

		@Override
		public void run() {
			if (getActivity() != null) {
				view.setVisibility(View.VISIBLE);
				view.startAnimation(animation);
				if (arrowView != null) {
					arrowView.startAnimation();
				}
			}
		}
	}

	private class HideRunnable extends AnimationRunnable {

		public HideRunnable(View target) {
			// Loads the fade-out when constructed, so it needs an attached activity; start()
			// builds it while attached.
			super(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out), target,
					null);
		}

		@Override
		public void run() {
			super.run();
			// A parent still draws a child with a running animation while it is invisible, so the
			// fade plays out and the view stays hidden afterwards.
			view.setVisibility(View.INVISIBLE);
		}
	}
}
