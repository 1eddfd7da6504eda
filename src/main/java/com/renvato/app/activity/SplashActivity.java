/*
 * Startup screen that runs two tracks at once and opens the navigation activity only when both are
 * done: an intro video, played only for the first configured number of launches and otherwise
 * skipped at once, and loading of event data. Events are fetched with a retry every 5 s. Each
 * event's background, foreground and logo files are then downloaded, with failed downloads
 * requested again until the activity finishes. Once all have arrived, images are preloaded event
 * by event, each blurred background advancing the progress bar. Video completion (end, error, skip
 * or back) brings in the loader, and the two finished flags decide which path calls startApp.
 */
package com.renvato.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvato.R;
import com.renvato.api.RedBullApi;
import com.renvato.api.model.Event;
import com.renvato.app.graphics.ImageManager;
import com.renvato.app.logic.Callback;
import com.renvato.app.logic.EventsManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Device;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.ServerClock;
import com.renvato.app.util.Usage;
import com.renvato.app.util.Util;
import com.renvato.app.util.Version;
import com.renvato.app.util.system.SystemUiHider;
import com.renvato.app.widget.ProgressView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.response.FileResponse;
import se.evrato.util.LogUtil;

public class SplashActivity extends BaseActivity implements ResponseListener<FileResponse>,

MediaPlayer.OnCompletionListener, View.OnClickListener, ProgressView.OnLoadingUpdateListener, MediaPlayer.OnErrorListener {

    private static final int AUTO_HIDE_DELAY_MILLIS = 2000;
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;
    /**
     * Count of non-null background, foreground and logo URLs across all events; the download share
     * of the progress total.
     */
    private int mMinPromoImgDownload;
    /**
     * Number of events; the preload share of the progress total, one step per event's blurred
     * background.
     */
    private int mEventSize;
    /**
     * Successful downloads so far, compared with mMinPromoImgDownload in canContinue.
     */
    private AtomicInteger mPromoImgDownloaded = new AtomicInteger(0);
    /**
     * Set by onFinishedLoading; together with mVideoFinshed, whichever of the two is set second
     * triggers startApp.
     */
    private boolean mLoadingAnimationFinished = false;
    private boolean mVideoFinshed = false;
    
    private ProgressView mProgress;
    private SystemUiHider mSystemUiHider;
    private VideoView mVideoView;
    private TextView mTxtLoading;
    /**
     * Highest progress reported so far; onProgressChanged never lowers it.
     */
    private float mLastProgress = 0f;
    private TextView mTxtView;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before shouldPlayVideo reads the startup count.
        Usage.onStartup(this);
        
        setContentView(R.layout.activity_splash);
	
		mProgress = (ProgressView) findViewById(R.id.loader);
        mVideoView = (VideoView) findViewById(R.id.video);
        mTxtLoading = (TextView) findViewById(R.id.txt_loading);
        mSystemUiHider = SystemUiHider.getInstance(this, mVideoView, HIDER_FLAGS);
        mProgress.setOnLoadingCompletedListener(this);
        
		final Context ctx = getApplicationContext();
		
        final EventsManager eventsManager = Manager.getEventsManager(); 
        // Update the webcast feed
        eventsManager.updateWebcast(null);
        
        // On success the event count is fixed and downloads start; on failure the update is
        // retried after a delay.
        eventsManager.update(new Callback<List<Event>>(){

			@Override
			public void onSuccess(List<Event> result) {
				mEventSize=result.size();
				RedBullApi.prepareBundledFiles(ctx, result);
				downloadResources(result);
			}

			@Override
			public void onError(Throwable cause) {
	        	LogUtil.w("redbull", "Failed getting events: "+cause.getMessage());
	        	// Retry after 5s unless this activity is finishing.
	        	if (!isFinishing()) {
	        		// The same callback object is passed again, so a later success still reaches
	        		// onSuccess, and each failure schedules the next try.
	        		final Callback<List<Event>> callback = this;
	        		new Handler(){
						@Override
						public void handleMessage(Message msg) {
			        		eventsManager.update(callback);
						}
	        		}.sendEmptyMessageDelayed(0, 5000);
	        	}
			}});
        
        if (shouldPlayVideo()) {
			startVideo();
        } else {
        	skipVideo();
        }

		ServerClock.sync();
    }
    
    /**
     * With a configured value of 3, startup counts 1 to 3 play the video and count 4 onward skip
     * it.
     */
    private boolean shouldPlayVideo() {
    	int numStarts = Usage.getStartupsCount(this);
    	int numTimes = getResources().getInteger(R.integer.video_display_times);
    	return numStarts<=numTimes;
    }
    
    private void startVideo() {
        mSystemUiHider.setup();
        mSystemUiHider.hide();
        
        String uri = "android.resource://" + getPackageName() + "/";
        
        int screenWidth = Device.getDevice().getScreenWidth();
        
        // Screens at least 640 px wide get the larger clip; its resource id completes the
        // android.resource URI.
        if (screenWidth>=640) {
        	uri +=R.raw.intro640x1136;
        } else {
        	uri +=R.raw.intro320x520;
        }
        
        mVideoView.setVideoURI(Uri.parse(uri));
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        // Toggle system UI on tap
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
			// Taps within 1 s of the last toggle are ignored, and returning true consumes every
			// touch on the video.
			private long lastInteraction;
			
        	@Override
			public boolean onTouch(View view, MotionEvent event) {
        		if ((SystemClock.elapsedRealtime()-lastInteraction)>1000) {
        			mSystemUiHider.toggle();
        			lastInteraction = SystemClock.elapsedRealtime();
        		}
				return true;
			}
        });
        
        mVideoView.start();
        final View btnSkip = findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(this);
        // The skip button starts hidden and fades in 300 ms later.
        btnSkip.setVisibility(View.GONE);
        btnSkip.postDelayed(new Runnable(){

			@Override
			public void run() {
				btnSkip.setVisibility(View.VISIBLE);
				btnSkip.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in_subtle));
			}}, 300);
    }
    
    /**
     * Goes through the normal completion path, so the loader appears immediately.
     */
    private void skipVideo() {
    	findViewById(R.id.btn_skip).setVisibility(View.GONE);
    	onVideoCompleted();
    }
    
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }
    
	private void updateLoader() {
		// Downloads over total steps: 4 events with 10 image URLs give a total of 14, so 5
		// downloads show 5/14, about 0.36.
		onProgressChanged(  (float) mPromoImgDownloaded.get() / (mMinPromoImgDownload+mEventSize));
	}

	public void onProgressChanged(float progress) {
		mProgress.setProgress(progress);
		mLastProgress = (progress>mLastProgress) ? progress : mLastProgress;
	}

    /**
     * The counting loop finishes before any request starts, so the total is fixed before a
     * response can be checked against it; null URLs are not counted, and getFile skips them.
     */
    private void downloadResources(List<Event> events) {
		mMinPromoImgDownload = 0;
		for (Event event : events) {
			mMinPromoImgDownload+=((event.getBgFormatted()==null) ? 0:1) + ((event.getFgFormatted()==null) ? 0:1) + ((event.getLogoFormatted()==null) ? 0:1);
		}
		for (Event event : events) {
			getFile(event.getBgFormatted(), this);
			getFile(event.getFgFormatted(), this);
			getFile(event.getLogoFormatted(), this);
		}
    }
    
    private boolean canContinue() {
    	return mPromoImgDownloaded.get()>=mMinPromoImgDownload;
    }
    
    /**
     * The navigation activity starts only if this one isn't already finishing, but finish() is
     * called either way.
     */
    private void startApp() {
		if (!isFinishing()) {
			Intent intent = new Intent(this, NavActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	        overridePendingTransition(R.anim.fade_in, R.anim.keep_state);
		}
		finish(); 
    }
    
    
    
    /**
     * Starts with event 0; each blurred background that loads chains the next index until the last
     * event, carrying progress from the download share up to 1. With 10 images and 4 events, event
     * 1's blurred background gives (10 + 1 + 1) / 14. Other image types leave progress unchanged.
     */
    private void resizeAndBlur() {
    	final ImageManager imageManager = Manager.getImageManager();
		final Version version = Version.getVersion();
		int first =0;
		
		imageManager.preloadImage(first,  new ImageManager.OnImageLoadedListener() {

			@Override
			public void onImageLoaded(int eventIndex, ImageManager.ImageType type, Bitmap image) {
				if (type==ImageManager.ImageType.BG_BLURRED) {
					onProgressChanged((float) (mMinPromoImgDownload + eventIndex +1) / (mMinPromoImgDownload+mEventSize) );
					if (eventIndex<mEventSize-1) {
						imageManager.preloadImage(eventIndex+1, this, !version.loadAll());
					}
				}
			}
		}, !version.loadAll());
    	
    	

    }

	@Override
	public void onResponse(FileResponse response, Request<? extends FileResponse> request) {
		// The download that brings the count up to mMinPromoImgDownload starts resizeAndBlur.
		if (response.isOk()) {
			updateLoader();
			LogUtil.d("redbull", "Finished loading: " + request.getHttpUriRequest().getURI() + " -> " + response.getFile().getAbsolutePath());
			mPromoImgDownloaded.incrementAndGet();

			if (canContinue()) {
				resizeAndBlur();
			}
		} else {
			LogUtil.d("redbull", "Failed but got response: " + response.getError());
			// Retry.
			getFile(request.getHttpUriRequest().getURI().toString(), this);
		}
		
	}

	@Override
	public void onError(Throwable cause, Request<? extends FileResponse> request) {
		LogUtil.d("redbull", "Failed loading " + cause);
		
		// Try again
		getFile(request.getHttpUriRequest().getURI().toString(), this);
	}
	
	/**
	 * Reached through onLoadingCompleted when the progress view's animation ends.
	 */
	private void onFinishedLoading() {
		mLoadingAnimationFinished=true;
		
		if (mVideoFinshed) {
			startApp();
		}
	}
	
	private void onVideoCompleted() {
		// The guard lets video end, error, skip and back all call this while the switch happens
		// only once.
		if (!mVideoFinshed) {
			mVideoFinshed = true;
			mVideoView.setVisibility(View.GONE);
			if (mSystemUiHider!=null) {
				mSystemUiHider.show();
			}
			
			if (mLoadingAnimationFinished) {
				startApp();
			} else {
				// Animate in loading
				final View view = findViewById(R.id.container_loader);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				final View splashImage  = findViewById(R.id.img_splash);
				// Slides the splash image 63 dp up and holds it there (fill-after);
				// onPreLoadingCompleted later continues from -63 dp to -96 dp.
				final Animation anim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0, 
						TranslateAnimation.RELATIVE_TO_SELF, 0, 
						TranslateAnimation.RELATIVE_TO_SELF, 0, 
						TranslateAnimation.ABSOLUTE, -Util.dp2pxRounded(this, 63f));
				anim.setDuration(400);
				anim.setFillAfter(true);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				
				mProgress.postDelayed(new Runnable(){

					@Override
					public void run() {
						splashImage.startAnimation(anim);
						// Starts the progress view's loading animation, whose completion callbacks
						// lead back to onFinishedLoading.
						mProgress.start();
					}}, 700);
				
				
				final Animation fadeIn = new AlphaAnimation(0, 1);		
				fadeIn.setDuration(650);
				fadeIn.setFillAfter(false);
				mTxtLoading.postDelayed(new Runnable(){

					@Override
					public void run() {
						mTxtLoading.startAnimation(fadeIn);
						mTxtLoading.setVisibility(View.VISIBLE);
					}}, 1100);
				
				
				
			}
		}
	}
	
	/**
	 * Does nothing for a null or empty url or while finishing, which also ends the retry loops.
	 */
	private void getFile(String url, ResponseListener<FileResponse> listener){
		if(!isFinishing() && !TextUtils.isEmpty(url)){
			RedBullApi.getFile(url, listener);
		}
	}
  
      
    Handler mHideHandler = new Handler();
    /**
     * Hides the system UI only while the video is still running.
     */
    Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
        	if (!mVideoFinshed) {
	            mSystemUiHider.hide();
        	}
        }
    };

    /**
     * Schedules a call to hide() in delayMillis milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		onVideoCompleted();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_skip:
			// Clearing the listener stops a second tap from repeating the skip and the analytics
			// event.
			view.setOnClickListener(null);
			// Read the position before playback is stopped
			int position = mVideoView.getCurrentPosition();
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			onVideoCompleted();
			FlurryHelper.logEvent("Did skip intro video", 
					new String[]{"Position", String.valueOf(position)});
		}
	}

	@Override
	public void onLoadingCompleted() {
		onFinishedLoading();
	}

	@Override
	public void onBackPressed() {
		if (mVideoView.isPlaying()) {
			mVideoView.stopPlayback();
			onVideoCompleted();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPreLoadingCompleted() {
		// When loading is finished, hide the text and logo
		Animation textFadeOut = new AlphaAnimation(1, 0);		
		textFadeOut.setDuration(300);
		textFadeOut.setFillAfter(false);
		mTxtLoading.setVisibility(View.INVISIBLE);
		mTxtLoading.startAnimation(textFadeOut);
		
		Animation fadeOutDelayed = new AlphaAnimation(1, 0);		
		fadeOutDelayed.setDuration(300);
		fadeOutDelayed.setStartOffset(50);
		fadeOutDelayed.setFillAfter(false);
		// Carries the splash image from the -63 dp position left by the earlier slide up to -96 dp
		// while it fades.
		Animation translate = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0, 
				TranslateAnimation.RELATIVE_TO_SELF, 0, 
				TranslateAnimation.ABSOLUTE, -Util.dp2pxRounded(this, 63f),
				TranslateAnimation.ABSOLUTE, -Util.dp2pxRounded(this, 96f));
		
		AnimationSet set = new AnimationSet(true);
		set.setDuration(300);
		set.setStartOffset(50);
		set.setFillAfter(false);
		set.addAnimation(fadeOutDelayed);
		set.addAnimation(translate);
		findViewById(R.id.img_splash).setVisibility(View.INVISIBLE);
		findViewById(R.id.img_splash).startAnimation(set);
		
		
		Animation adFadeOut = new AlphaAnimation(1, 0);		
		adFadeOut.setDuration(500);
		adFadeOut.setStartOffset(50);
		adFadeOut.setFillAfter(false);
		findViewById(R.id.ad_container).setVisibility(View.INVISIBLE);
		findViewById(R.id.ad_container).startAnimation(adFadeOut);
	}

	@Override
	public void onProgressUpdate(float progress) {
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onVideoCompleted();
		// Returning true marks the error handled, so a playback error takes the same path as the
		// video's normal end.
		return true;
	}

}
