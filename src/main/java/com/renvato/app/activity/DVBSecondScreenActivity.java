/*
 * Shows a live broadcast event in a second-screen view: a pager of section fragments over a
 * parallax background, a clock counting up from the moment the event went live, and a dialog when
 * the live window ends. onCreate reads the event from the intent and builds one fragment per
 * BroadcastSection into mFragments. The adapter then hands these fragments out by page index, and
 * once onCreate returns every fragment is told playback started. onResume schedules the end dialog
 * on mHandler and onPause cancels it, so the timer is only pending while the activity is resumed.
 * The BroadcastListener playback callbacks do nothing here.
 */
package com.renvato.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.app.activity.listener.BroadcastListener;
import com.renvato.app.constants.BroadcastSection;
import com.renvato.app.fragment.base.BroadcastSectionFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.provider.TimeProvider;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.ServerClock;
import com.renvato.app.widget.ParallaxImageView;
import com.renvato.app.widget.TimeFlipper;
import com.renvato.app.widget.ViewPagerIndicator;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DVBSecondScreenActivity extends BaseBroadcastActivity implements
		BroadcastListener {
	public Event mEvent;

	/**
	 * Filled by initFragments before the adapter exists; a section whose fragment could not be
	 * built has no entry, and getItem returns null for it.
	 */
	private final HashMap<BroadcastSection, BroadcastSectionFragment> mFragments = new HashMap<BroadcastSection, BroadcastSectionFragment>();

	private ViewPagerIndicator mViewPagerIndicator;
	private ParallaxImageView mParallaxBackground;
	private ViewPager mViewPager;

	/**
	 * Live start time in milliseconds, set in onCreate and subtracted from server time by
	 * mTimeProvider.
	 */
	private long mStartTime;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_livebroadcast);
		overridePendingTransition(R.anim.contract_in_fast, R.anim.keep_state);

		mEvent = getIntent().getParcelableExtra("event");

		// A negative index means the event was not found by the events manager, and the parallax
		// background is then hidden instead of positioned.
		int eventIndex = Manager.getEventsManager().getIndexOfEvent(mEvent);
		int offset = getIntent().getIntExtra("offset", 0);

		// Must run before the adapter is set, because getItem reads mFragments.
		initFragments();

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		((TextView) findViewById(R.id.txt_title)).setText(mEvent.getTitle());
		mViewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.page_indicator);
		mParallaxBackground = (ParallaxImageView) findViewById(R.id.img_background);
		mViewPagerIndicator.setTitleProvider(new BroadcastTitleProvider());
		NavigationAdapter adapter = new NavigationAdapter(
				getSupportFragmentManager());
		// The indicator listens to the pager's page changes and forwards scrolls to
		// BroadcastOnPageChangeListener, which moves the background.
		mViewPagerIndicator.setViewPager(mViewPager);
		mViewPager.setOnPageChangeListener(mViewPagerIndicator);

		mViewPager.setAdapter(adapter);
		mViewPagerIndicator
				.setOnPageChangeLister(new BroadcastOnPageChangeListener());

		if (eventIndex < 0) {
			mParallaxBackground.setVisibility(View.GONE);
		} else {
			mParallaxBackground.setPosition(eventIndex, 0.0F);
			mParallaxBackground.setOverscrollProgress(offset);
			mParallaxBackground.setBlurRadius(1);
			mParallaxBackground.invalidate();
		}

		// Set before the time flipper receives the provider, so its first reading already counts
		// from the live start.
		mStartTime = mEvent.getLiveDate().getTime();

		findViewById(R.id.divider_bottom).setVisibility(View.GONE);

		TimeFlipper timeFlipper = (TimeFlipper) findViewById(R.id.time_flipper);
		timeFlipper.setTimeProvider(getTimeProvider());

		// Posted to the pager's queue so it runs after onCreate returns rather than during view
		// setup.
		mViewPager.post(new Runnable() {

			@Override
			public void run() {
				for (BroadcastSectionFragment fragment : mFragments.values()) {
					fragment.onPlaybackStarted();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryHelper.logEvent("Time in Broadcast", true,
				new String[] { "Event", mEvent.getTitle(),
						"Stream", "false" });
	}

	@Override
	protected void onStop() {
		FlurryHelper.endTimedEvent("Time in Broadcast");

		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mCloseBroadcastRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		scheduleBroadcastClose(mEvent);
	}

	// Shows the end dialog one second before the live broadcast ends.
	private void scheduleBroadcastClose(Event event) {
		mHandler.removeCallbacks(mCloseBroadcastRunnable);
		// The delay is the live end minus one second minus server now. For example, if the end is
		// 10 s away, the dialog fires after 9000 ms. If the end has already passed, Math.max
		// clamps the delay to 0 and the dialog shows at once. Removing first keeps only one
		// pending close.
		mHandler.postDelayed(
				mCloseBroadcastRunnable,
				Math.max(0,
						event.getLiveEndDate().getTime() - 1000
								- ServerClock.currentTimeMillis()));
	}

	// Creates one fragment per section through its (BroadcastSection, Event) constructor.
	private void initFragments() {
		for (BroadcastSection s : BroadcastSection.values()) {
			try {
				// Each section's fragment class needs a public (BroadcastSection, Event)
				// constructor; otherwise the exception is printed and that section is skipped.
				Constructor<? extends BroadcastSectionFragment> c = s.fragment
						.getConstructor(BroadcastSection.class, Event.class);

				mFragments.put(s, c.newInstance(s, mEvent));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class BroadcastOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float offset,
				int offsetPixels) {
			// Progress is (position + offset) divided by the pager's attached child views, not the
			// adapter count. For example, position 0 and offset 0.5 with 2 children gives 0.25.
			mParallaxBackground.setOverscrollProgress(((float) position + offset)
					/ ((float) mViewPager.getChildCount()));
		}
	}

	private Runnable mCloseBroadcastRunnable = new Runnable() {

		@Override
		public void run() {
			showAlertDialog(DIALOG_TYPE_BROADCAST_FINISHED);
		}
	};

	private class BroadcastTitleProvider implements
			ViewPagerIndicator.TitleProvider {

		@Override
		public int size() {
			return BroadcastSection.size();
		}

		@Override
		public String getTitle(int position) {
			BroadcastSection s = BroadcastSection.get(position);
			// An index with no section gets an empty title.
			return s != null ? s.name() : "";
		}

	}

	class NavigationAdapter extends FragmentPagerAdapter {

		public NavigationAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			BroadcastSection section = BroadcastSection.get(index);

			return mFragments.get(section);
		}

		@Override
		public int getCount() {
			// Fixed at two pages, so only sections at indices 0 and 1 are shown.
			return 2;
		}
	}

	/**
	 * The four playback and orientation callbacks are left empty in this screen.
	 */
	@Override
	public void onPlaybackTimeSelected(float secs) {
	}

	@Override
	public void onPlaybackPause() {
	}

	@Override
	public void onPlaybackResume() {
	}

	@Override
	public void setOrientationLocked(boolean locked) {
	}

	// Time elapsed since the event went live, by server time.
	private TimeProvider mTimeProvider = new TimeProvider() {

		@Override
		public long getTime() {
			// Positive after the live start and negative before it. For example, a start 5 minutes
			// ago by server time gives 300000.
			return ServerClock.currentTimeMillis() - mStartTime;
		}
	};

	@Override
	public TimeProvider getTimeProvider() {
		return mTimeProvider;
	}

}
