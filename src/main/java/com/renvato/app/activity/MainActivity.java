/*
 * Shows a vertical pager of five event pages next to a timeline whose top shadow grows with scroll
 * progress. The pages are inflated once into mViews, and the adapter adds and removes these same
 * instances instead of creating new ones. Each scroll turns position into a progress value from 0
 * at the first page to 1 at the last, which sets the shadow height.
 */
package com.renvato.app.activity;

import android.os.Bundle;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvato.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
	private DirectionalViewPager mViewPager;
	private List<View> mViews;

	private TextView mTimelineIndicator;
	private View mTimelineShadowTop;

	private int mTimelinePadding = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViews = new ArrayList<View>();

		final LayoutInflater inflater = LayoutInflater.from(this);

		// The page count here drives both the adapter count and the progress divisor.
		for(int i = 0; i < 5;i++){
			View v = inflater.inflate(R.layout.pageitem_event, null);
			mViews.add(v);
		}

		setContentView(R.layout.activity_main);

		mTimelinePadding = getResources().getDimensionPixelSize(R.dimen.timeline_padding_top);

		mTimelineShadowTop = findViewById(R.id.timeline_shadow_top);
		mTimelineIndicator = ((TextView) findViewById(R.id.timeline_indicator));

		mViewPager = (DirectionalViewPager) findViewById(R.id.pager);
		mViewPager.setOrientation(DirectionalViewPager.VERTICAL);
		// Keeps two pages on each side attached, so at most five views are in the pager at once.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// For example, position 2 and offset 0.5 with 5 views gives 2.5 / 4 = 0.625.
				float p = (position + positionOffset) / (float)(mViews.size() - 1);
				updateTimelineIndicator(p);
			}

			@Override
			public void onPageSelected(int position) {
				mTimelineIndicator.setText(String.format("%d/9", (25-position)));
			}
		});

		mViewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View v, Object o) {
				return v == o;
			}

			@Override
			public int getCount() {
				return mViews.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = mViews.get(position);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
				);
				container.addView(v, lp);

				return v;
			}

			// The older View-based overload is also implemented so both adapter paths add the
			// shared view.
			@Override
			public Object instantiateItem(View container, int position) {
				View v = mViews.get(position);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
				);
				((ViewGroup) container).addView(v, lp);

				return v;
			}

			@Override
			public void destroyItem(View collection, int position, Object view) {
				((DirectionalViewPager) collection).removeView( (View) view);
			}
		});

		// With progress 0 the height is just mTimelinePadding, so sizes that are not yet measured
		// do not affect it.
		updateTimelineIndicator(0F);
	}

	// Moves the timeline indicator along the pager height by scroll progress (0..1).
	private void updateTimelineIndicator(float position) {
		// The indicator travels over the pager height minus padding at both ends and its own
		// height. For example, height 1000, padding 20 and indicator 40 leave 920, and progress
		// 0.5 gives 20 + 460 = 480.
		int h = (int) (mTimelinePadding + (mViewPager.getHeight() - mTimelinePadding * 2 - mTimelineIndicator.getHeight()) * position);
		ViewGroup.LayoutParams lp = mTimelineShadowTop.getLayoutParams();
		lp.height = h;

		// Changing lp.height alone does not relayout the view, so a layout pass is requested.
		mTimelineShadowTop.requestLayout();
	}
}
