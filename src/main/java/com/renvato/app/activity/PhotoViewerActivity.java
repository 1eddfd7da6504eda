/*
 * Shows one event's photos full screen, starting at a photo index taken from the launching intent.
 * A list view shows the photos, and one of two view pagers (vertical in portrait, horizontal in
 * landscape) takes the swipes. Both pagers share one adapter and report to this activity, whose
 * onPageScrolled moves the list to the fractional pager position, updates the "n of total" title
 * and fades the floating photo title. That title is pinned above the list's current selection
 * after every layout pass. updateOrientation swaps which pager, header and fullscreen flags are
 * active, carrying over the last selected page.
 */
package com.renvato.app.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.SmoothVerticalViewPager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.api.model.Photo;
import com.renvato.app.adapter.ViewPagerAdapter;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Device;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.ImageUtil;
import com.renvato.app.util.Util;
import com.renvato.app.widget.PagedDirectionalListView;

import java.util.List;

import se.evrato.adapter.SupportArrayAdapter;
import se.evrato.util.LogUtil;
import se.evrato.util.NewImageLoader;

public class PhotoViewerActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Intent extra key for the zero-based position of the photo to open first; a missing extra
	 * means 0.
	 */
	public static final String EXTRA_PHOTO_INDEX = "EXTRA_PHOTO_INDEX";
	
    private PagedDirectionalListView mListView;
    private TextView mTxtTitle, mTxtPhotoTitle;
    private PhotoListAdapter mAdapter;
    private List<Photo> mPhotos;
    private TextView mTxtClose;
    private int mNumPhotos;
    /**
     * Written only by onPageSelected; updateOrientation moves the newly shown pager to this page.
     */
    private int mCurrentPosition;
    /**
     * -1 matches no orientation constant, so the first updateOrientation call always applies a
     * layout.
     */
    private int mCurrentOrientation = -1;
    /**
     * -1 matches no position, so the first onPhotoChanged call fills the texts even for photo 0.
     */
    private int mCurrentFocusedPhoto = -1;
    public Event mEvent;
    private SmoothVerticalViewPager mVerticalViewPager;
    private ViewPager mHorizontalViewPager;
    
    /**
     * Each row is an ImageView loaded at screen width; a row may use a supplied bitmap as its
     * placeholder instead of the generic placeholder resource.
     */
    private class PhotoListAdapter extends SupportArrayAdapter<Photo>{
    	private LayoutInflater mInflater;
    	private NewImageLoader.Loader mLoader;
    	
    	/**
    	 * Placeholders keyed by adapter position; onCreate only adds one, for the opening photo,
    	 * from the intent's "bitmap" extra.
    	 */
    	private SparseArray<Drawable> mDefaultDrawables = new SparseArray<Drawable>();

    	
    	/**
    	 * A null bitmap adds nothing, so that position falls back to the resource placeholder in
    	 * getView.
    	 */
    	public void addDefaultBitmap(int position, Bitmap bitmap) {
    		if (bitmap!=null) {
    			mDefaultDrawables.append(position, new BitmapDrawable(PhotoViewerActivity.this.getResources(), bitmap));
    		}
    	}
    	
		public PhotoListAdapter(Context context, List<Photo> objects) {
			super(context, 0, 0, objects);
			mInflater = LayoutInflater.from(context.getApplicationContext());
			// One loader serves every row: getView rebinds it to the row's view and url before
			// load(), so its default image is set again on each call.
			mLoader = new NewImageLoader.Loader().cache().persist();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Photo photo = getItem(position);
			if (convertView==null) {
				// The layout's root must be an ImageView, because the row view is cast to one
				// before loading.
				convertView = mInflater.inflate(R.layout.list_item_photo_viewer_photo, null);
				Util.fixLayoutDirection(convertView);
			}
			String url = photo.getUrl();
			// The requested URL is derived from the device's screen width through ImageUtil.
			url = ImageUtil.getImageUrlByWidth(url, Device.getDevice().getScreenWidth());
			mLoader.setImageViewAndUrl((ImageView)convertView, url);
			if (mDefaultDrawables.get(position)!=null) {
				mLoader.setDefaultImageDrawable(mDefaultDrawables.get(position));
			} else {
				// Clears a drawable left by an earlier row; otherwise that row's placeholder would
				// show here too.
				mLoader.setDefaultImageDrawable(null);
	    		mLoader.setDefaultImageResource(R.drawable.bg_placeholder_photo);
			}
			
			mLoader.load();
			return convertView;
		}
    	
    }
    
	/**
	 * Pages are plain empty ImageViews; the pagers show no photos themselves, and their scroll
	 * callbacks drive the list view.
	 */
	private static class PhotoPagerAdapter extends ViewPagerAdapter<Photo> {

		private NewImageLoader.Loader mLoader;
		private Context mCtx;
		
		public PhotoPagerAdapter(Context context, List<Photo> objects) {
			super(context, objects);
			mCtx = context;
		}

		@Override
		public View getView(int position, View convertView) {
			if (convertView==null) {
				convertView = new ImageView(mCtx);
			}
			
			return convertView;
		}
	
	}
	
	/**
	 * Set in landscape and cleared in portrait by updateOrientation.
	 */
	private final static int FULLSCREEN_LAYOUT_FLAGS =
			WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_photoviewer);
        overridePendingTransition(R.anim.fade_in, R.anim.keep_state);
           
        // The "index" extra picks the event from the events manager, defaulting to 0.
        int index = getIntent().getIntExtra("index", 0);
        
        mEvent = Manager.getEventsManager().getEventByIndex(index);
        final int photoIndex = getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0);
        
        // Without an event there are no photos, so the screen closes at once through the
        // overridden finish().
        if (mEvent == null) {
            LogUtil.e("redbull", "Started photoviewer without event");
            finish();
            return;
        }
        
        mPhotos = mEvent.getPhotos();
        
        mNumPhotos = mPhotos.size();
        
        
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtClose = (TextView) findViewById(R.id.btn_close);
        mTxtPhotoTitle = (TextView) findViewById(R.id.txt_photo_title);
        mTxtClose.setOnClickListener(this);
        
        mListView = (PagedDirectionalListView) findViewById(R.id.listview);
        mAdapter = new PhotoListAdapter(this, mPhotos);

        // The bitmap passed in the intent becomes the placeholder for the starting photo only.
        mAdapter.addDefaultBitmap(photoIndex, getIntent().getParcelableExtra("bitmap"));
        
        mListView.setAdapter(mAdapter);
        
        mVerticalViewPager = (SmoothVerticalViewPager) findViewById (R.id.viewpager);
        mHorizontalViewPager = (ViewPager) findViewById (R.id.viewpager_horizontal);
        
        PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(this, mPhotos);
		mVerticalViewPager.setAdapter(pagerAdapter);
		mHorizontalViewPager.setAdapter(pagerAdapter);
		mVerticalViewPager.setOnPageChangeListener(this);
		mHorizontalViewPager.setOnPageChangeListener(this);
        
        // The list and both pagers start on the same photo, so the first scroll callback's
        // position matches the list.
        mListView.setSelection(photoIndex);
        mVerticalViewPager.setCurrentItem(photoIndex);
        mHorizontalViewPager.setCurrentItem(photoIndex);
        
        // The listener stays registered, so invalidateTextPlacement runs after every layout pass.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				invalidateTextPlacement();
			}
		});
        
       	// Applies the starting orientation; the -1 initial value makes sure it takes effect.
       	updateOrientation(getResources().getConfiguration());
       	// Fills the counter and photo title before any page callback arrives.
       	onPhotoChanged(photoIndex);

       	
       	// Animate in
       	new Handler().postDelayed(new AnimateInRunnable(mTxtTitle), 300);
       	new Handler().postDelayed(new AnimateInRunnable(mTxtClose), 400);
       	new Handler().postDelayed(new AnimateInRunnable(findViewById(R.id.divider)), 500);
    }

    /**
     * A shown view is hidden as soon as this object is built, so it stays invisible until its
     * delayed fade-in; one the orientation has hidden (GONE) stays hidden. The posts in onCreate
     * stagger these at 300, 400 and 500 ms.
     */
    private class AnimateInRunnable implements Runnable {

    	private View view;
    	private Animation animation;
    	
    	public AnimateInRunnable(View view) {
    		this.view = view;
    		if (view.getVisibility() == View.VISIBLE) {
    			view.setVisibility(View.INVISIBLE);
    		}
    		this.animation = AnimationUtils.loadAnimation(PhotoViewerActivity.this, R.anim.fade_in);
    		// A 350 ms fade replaces the resource's duration; without fill-after the view is left
    		// fully opaque.
    		animation.setDuration(350);
    		animation.setFillAfter(false);
    	}
		
    	@Override
    	public void run() {
    		if (view.getVisibility() == View.INVISIBLE) {
    			view.setVisibility(View.VISIBLE);
    			view.startAnimation(animation);
    		}
    	}
    	
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Timed analytics event tagged with the event title, ended in onStop.
    	FlurryHelper.logEvent("Time in Fullscreen Gallery", true, new String[]{"Event", mEvent.getTitle()});
    }
    
    @Override
    protected void onStop() {
    	FlurryHelper.endTimedEvent("Time in Fullscreen Gallery");
    	super.onStop();
    	
    }
    
    /**
     * The guard skips redundant text updates on each scroll frame. Position is zero-based and
     * shown one-based: pos 4 of 12 photos passes 5 and 12 to the format.
     */
    private void onPhotoChanged(int pos) {
    	if(pos!=mCurrentFocusedPhoto){
    		mTxtTitle.setText(getString(R.string.photos_title_format, pos+1, mNumPhotos));
    		mTxtPhotoTitle.setText(mPhotos.get(pos).getTitle());
    		mCurrentFocusedPhoto=pos;
    	}
    }
    
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	updateOrientation(newConfig);
    }
    
    private void updateOrientation(Configuration config) {
    	int prevOrientation = mCurrentOrientation;
    	if (config.orientation!=prevOrientation) {

    		// The list view's layout follows the new orientation before the pager swap.
    		mListView.setOrientation(config.orientation);

    		mCurrentOrientation = config.orientation;
    		
    		switch(config.orientation) {
    		case Configuration.ORIENTATION_PORTRAIT:
    			// Portrait: window leaves fullscreen, header and title show, and the vertical
    			// pager takes over at the last selected page.
    			getWindow().clearFlags(FULLSCREEN_LAYOUT_FLAGS);
    			findViewById(R.id.header_container).setVisibility(View.VISIBLE);
    			findViewById(R.id.divider).setVisibility(View.VISIBLE);
    			mVerticalViewPager.setVisibility(View.VISIBLE);
    			mTxtPhotoTitle.setVisibility(View.VISIBLE);
    			mVerticalViewPager.setCurrentItem(mCurrentPosition);
				mHorizontalViewPager.setVisibility(View.GONE);
    			break;
    		case Configuration.ORIENTATION_LANDSCAPE:
    			// Landscape: fullscreen window, header, divider and title hidden, and the
    			// horizontal pager takes over at the last selected page.
    			getWindow().setFlags(FULLSCREEN_LAYOUT_FLAGS, FULLSCREEN_LAYOUT_FLAGS);
    			findViewById(R.id.header_container).setVisibility(View.GONE);
    			findViewById(R.id.divider).setVisibility(View.GONE);    			
    			mVerticalViewPager.setVisibility(View.GONE);
    			mTxtPhotoTitle.setVisibility(View.GONE);
				mHorizontalViewPager.setCurrentItem(mCurrentPosition);
				mHorizontalViewPager.setVisibility(View.VISIBLE);
    			break;
    		}
    	}
    }
    

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_close:
			finish();
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Comes after super.finish() so the exit transition applies to this close.
		overridePendingTransition(R.anim.keep_state, R.anim.expand_out_fast);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
		// The list follows the pager fractionally: pos 2 with offset 0.25 selects 2.25, a quarter
		// of the way to row 3.
		mListView.setSelection(pos + positionOffset);
		
		// Alpha falls from 255 at offset 0 to 0 at offset 0.5 and rises back toward 255 at 1, so
		// the title fades out mid-swipe and returns; offset 0.25 gives round(0.25 × 510) = 128.
		int alpha;
		if (positionOffset > 0.5f) {
			alpha = Math.round((positionOffset-0.5f)*255f*2f);
		} else {
			alpha = Math.round((0.5f-positionOffset)*255f*2f);
		}
		
		int color = Color.argb(alpha, 255, 255, 255);
		mTxtPhotoTitle.setTextColor(color);
		
		invalidateTextPlacement();
		// The counter switches at the halfway point: pos 3 with offset 0.6 rounds to photo 4.
		onPhotoChanged(Math.round(pos+positionOffset));
		
	}

	/**
	 * Pins the photo title to the top-left with its top margin equal to the y-coordinate of the
	 * list's current selection.
	 */
	private void invalidateTextPlacement() {
		int[] location = mListView.getCurrentSelectionLocation();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTxtPhotoTitle.getLayoutParams();
		// Only a move asks for a layout: this runs after every layout pass, which would otherwise
		// start the next one, without end.
		if (params.topMargin == location[1]) {
			return;
		}
		params.topMargin = location[1];
		params.gravity=Gravity.TOP | Gravity.LEFT;
		mTxtPhotoTitle.setLayoutParams(params);
		mTxtPhotoTitle.requestLayout();
	}

	@Override
	public void onPageSelected(int pos) {
		onPhotoChanged(pos);
		// Saved so an orientation change opens the other pager on this page.
		mCurrentPosition = pos;

	}
}
