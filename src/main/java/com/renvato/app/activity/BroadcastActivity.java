/*
 * Shows one event's broadcast: a video player on top and a pager of section fragments below, with
 * a parallax background and a header that fades in and out. onCreate reads the event from the
 * intent and builds a fragment for each section. It then wires the pager and the player listeners,
 * picks a time source and asks the Brightcove API for the video; the response goes to the player.
 * Player state changes drive the header, the play button and the fragments' playback callbacks,
 * while orientation changes switch between a fullscreen landscape player and the portrait layout.
 * For live events a handler timer pauses playback and shows a finished dialog just before the live
 * end; onResume arms it and onPause clears it.
 */
package com.renvato.app.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.brightcove.BrightcoveApi;
import com.renvato.api.model.Event;
import com.renvato.api.model.Video;
import com.renvato.app.activity.listener.BroadcastListener;
import com.renvato.app.constants.BroadcastSection;
import com.renvato.app.fragment.base.BroadcastSectionFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.provider.TimeProvider;
import com.renvato.app.util.BrightcoveUtil;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.ServerClock;
import com.renvato.app.widget.HorizontalExpandableView;
import com.renvato.app.widget.ParallaxImageView;
import com.renvato.app.widget.TimeFlipper;
import com.renvato.app.widget.ViewPagerIndicator;
import com.renvato.app.widget.drawable.RotatingBitmapDrawable;
import com.renvato.app.widget.video.player.BroadcastPlayerBase;
import com.renvato.app.widget.video.player.internal.BaseVideoView;
import com.renvato.app.widget.video.player.listener.OnPlayerStateChangeListener;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;

import se.evrato.util.LogUtil;

/**
 * The activity is its own click, section, player state and media error listener, so all of these
 * callbacks run here on the UI thread and share the fields below.
 */
@SuppressLint("MissingSuperCall")
public class BroadcastActivity extends BaseBroadcastActivity implements View.OnClickListener, BroadcastListener, OnPlayerStateChangeListener, MediaPlayer.OnErrorListener {
    private static final String TAG = BroadcastActivity.class.getSimpleName();

    /**
     * Window flags used for fullscreen playback in landscape.
     */
    private static final int FULLSCREEN_LAYOUT_FLAGS = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;

    /**
     * Set once in onCreate from the "event" parcelable extra and read by nearly every method; a
     * missing extra makes onCreate fail at the first getBroadcastVideo call.
     */
    public Event mEvent;
    private View mHeader, mBtnPlay;

    private ParallaxImageView mParallaxBackground;
    private ViewPagerIndicator mViewPagerIndicator;
    private ViewPager mViewPager;
    /**
     * Keyed by section and filled once by initFragments before the adapter exists; the adapter's
     * getItem and the playback callbacks that notify every fragment read this same map.
     */
    private final HashMap<BroadcastSection, BroadcastSectionFragment> mFragments = new HashMap<BroadcastSection, BroadcastSectionFragment>();
    private ImageView mVideoToggleBtn;

    private BroadcastPlayerBase mPlayerView;
    /**
     * Starts at 0, so the first updateOrientation call from onCreate sees a change for a portrait
     * or landscape configuration and applies that layout.
     */
    private int mCurrentOrientation;

    private int mInitialOffset = 0;

    private boolean mIsLive;
    /**
     * Becomes true only when onPlaybackPause finds the video playing, and is cleared by the next
     * onPlaybackResume, so a resume never starts video the user had already paused.
     */
    private boolean mShouldResumeVideoPlayback = false;
    private Handler mHandler = new Handler();

    private TimeProvider mTimeProvider;

    private Animation mHeaderFadeOutAnimation, mHeaderFadeInAnimation;
    private Animation mPlayBtnInAnimation, mPlayBtnOutAnimation;

    /**
     * Posted with a 3000 ms delay when playback is prepared or the player is shown again;
     * showHeader and hideHeader remove it so a queued auto-hide does not undo a later explicit
     * call.
     */
    private Runnable hideHeaderRunnable = new Runnable() {

        @Override
        public void run() {
            hideHeader();
        }

    };

    /**
     * Runs at the delay computed in scheduleBroadcastClose, once the live end time is reached.
     */
    private Runnable mCloseBroadcastRunnable = new Runnable() {

        @Override
        public void run() {
            mPlayerView.pause();

            showAlertDialog(DIALOG_TYPE_BROADCAST_FINISHED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);
        overridePendingTransition(R.anim.contract_in_fast, R.anim.keep_state);

        // Defaults to 0 when the caller passes no offset; it becomes the parallax background's
        // starting overscroll progress.
        mInitialOffset = getIntent().getIntExtra("offset", 0);
        mEvent = getIntent().getParcelableExtra("event");

        Video broadcastVideo = mEvent.getBroadcastVideo();
        int eventIndex = Manager.getEventsManager().getIndexOfEvent(mEvent);

        // Checked before any view setup, so an event without a broadcast video stops the activity
        // at creation with a RuntimeException.
        if (broadcastVideo == null) {
            throw new RuntimeException(mEvent.getTitle() + " has to contain a valid BroadcastVideo");
        }

        // Must run before the NavigationAdapter is attached, because the adapter's getItem reads
        // mFragments.
        initFragments();

        mPlayerView = (BroadcastPlayerBase) findViewById(R.id.player);
        mVideoToggleBtn = (ImageView) findViewById(R.id.btn_toggle_video);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mHeader = findViewById(R.id.header);
        mBtnPlay = findViewById(R.id.btn_play);
        mIsLive = mEvent.isLive();

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(mEvent.getTitle());

        mVideoToggleBtn.setOnClickListener(this);
        mVideoToggleBtn.setImageDrawable(new RotatingBitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_up)));
        mBtnPlay.setVisibility(View.GONE);

        mViewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.page_indicator);
        mParallaxBackground = (ParallaxImageView) findViewById(R.id.img_background);

        mViewPagerIndicator.setTitleProvider(new BroadcastTitleProvider());
        PagerAdapter adapter = new NavigationAdapter(getSupportFragmentManager());
        mViewPagerIndicator.setViewPager(mViewPager);
        mViewPager.setOnPageChangeListener(mViewPagerIndicator);
        mViewPager.setAdapter(adapter);
        // Posting defers the work until the pager is laid out; a live event marks all fragments as
        // playing at once instead of waiting for STATE_PLAYING.
        mViewPager.post(new Runnable() {

            @Override
            public void run() {
                mViewPager.setCurrentItem(0);
                if (mEvent.isLive()) {
                    for (BroadcastSectionFragment fragment : mFragments.values()) {
                        fragment.onPlaybackStarted();
                    }
                }
            }
        });

        mViewPager.setPageMarginDrawable(R.drawable.divider_viewpager);

        mViewPagerIndicator.setOnPageChangeLister(new BroadcastOnPageChangeListener());

        // A negative index means the manager's list does not hold this event, so there is no
        // position to place the background at and it is hidden.
        if (eventIndex < 0) {
            mParallaxBackground.setVisibility(View.GONE);
        } else {
            mParallaxBackground.setPosition(eventIndex, 0);
            mParallaxBackground.setOverscrollProgress(mInitialOffset);
            mParallaxBackground.setBlurRadius(1f);

            mParallaxBackground.invalidate();
        }

        mPlayerView.setOnPlayerStateChangeListener(this);
        mPlayerView.setOnErrorListener(this);

        mHeaderFadeInAnimation = new AlphaAnimation(0f, 1f);
        mHeaderFadeOutAnimation = new AlphaAnimation(1f, 0f);
        mHeaderFadeInAnimation.setDuration(getResources().getInteger(R.integer.anim_duration_broadcast_header));
        mHeaderFadeOutAnimation.setDuration(getResources().getInteger(R.integer.anim_duration_broadcast_header));

        mPlayBtnInAnimation = AnimationUtils.loadAnimation(this, R.anim.contract_in_fast);
        mPlayBtnOutAnimation = AnimationUtils.loadAnimation(this, R.anim.expand_out_fast);

        // Runs after the views are looked up, since updateOrientation toggles them and reads
        // mPlayerView.
        updateOrientation(getResources().getConfiguration());

        mPlayerView.setLiveEnabled(mEvent.isLive());

        // Must come before the flipper is given getTimeProvider(), which only returns the provider
        // created here.
        initTimeProvider(mEvent);

        TimeFlipper flipper = (TimeFlipper) findViewById(R.id.time_flipper);
        flipper.setTimeProvider(getTimeProvider());

        loadVideo();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryHelper.logEvent("Time in Broadcast", true, "Event", mEvent.getTitle(), "Stream", "true");
    }

    @Override
    protected void onStop() {
        // End FlurryHelper timed event
        FlurryHelper.endTimedEvent("Time in Broadcast");
        super.onStop();
    }

    /**
     * Only live events are closed; the previous callback is removed first so repeated onResume
     * calls leave a single pending close.
     */
    private void scheduleBroadcastClose(Event event) {
        if (mIsLive) {
            mHandler.removeCallbacks(mCloseBroadcastRunnable);
            // Closes one second before the live end. Example: with the end 60 s away the delay is
            // 60000 - 1000 = 59000 ms; if the end has passed the negative value clamps to 0 and
            // the close runs on the next loop pass.
            long endDelayMs = event.getLiveEndDate().getTime() - 1000 - ServerClock.currentTimeMillis();
            mHandler.postDelayed(mCloseBroadcastRunnable, Math.max(0, endDelayMs));
        }
    }

    /**
     * Live events report time elapsed since the live start (started 90 s ago gives 90000); others
     * report the player's position, or -1 when there is no player.
     */
    private void initTimeProvider(final Event event) {
        if (event.isLive()) {
            LogUtil.d(TAG, "Event appears to be live, using live time");
            mTimeProvider = new TimeProvider() {
                @Override
                public long getTime() {
                    return ServerClock.currentTimeMillis() - event.getLiveDate().getTime();
                }
            };
        } else {
            LogUtil.d(TAG, "Event appears to not be live, using player position data");
            mTimeProvider = new TimeProvider() {
                @Override
                public long getTime() {
                    return mPlayerView == null ? -1 : mPlayerView.getCurrentPosition();
                }
            };
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and re-armed in onResume, so the finished dialog is not raised while the
        // activity is in the background and the delay is recomputed from the server clock.
        mHandler.removeCallbacks(mCloseBroadcastRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleBroadcastClose(mEvent);
    }

    @Override
    public void onDestroy() {
        // The player is released before the superclass tears down the activity.
        mPlayerView.destroy();
        super.onDestroy();
    }

    /**
     * Maps pager scroll to background progress. Example: position 1, offset 0.5 and three child
     * views give 1.5 / 3 = 0.5.
     */
    private class BroadcastOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mParallaxBackground.setOverscrollProgress((position + positionOffset) / mViewPager.getChildCount());
        }
    }

    private class BroadcastTitleProvider implements ViewPagerIndicator.TitleProvider {
        private SparseArray<String> mTitles = new SparseArray<String>();

        /**
         * Titles are cached by section ordinal, which is the page position; upper-casing with
         * Locale.US keeps the result independent of the device locale.
         */
        @SuppressWarnings("deprecation")
        BroadcastTitleProvider() {
            for (BroadcastSection s : BroadcastSection.values()) {
                mTitles.put(s.ordinal(), getString(s.title()).toUpperCase(Locale.US));
            }
        }

        @Override
        public int size() {
            return BroadcastSection.size();
        }

        @Override
        public String getTitle(int position) {
            return mTitles.get(position);
        }
    }

    /**
     * Each section's fragment class needs a public constructor taking (BroadcastSection, Event),
     * since getConstructor finds only public ones. If lookup or construction throws, the stack
     * trace is printed and that section gets no map entry.
     */
    private void initFragments() {

        for (BroadcastSection s : BroadcastSection.values()) {
            try {
                Constructor<? extends BroadcastSectionFragment> c = s.fragment.getConstructor(new Class[]{BroadcastSection.class, Event.class});
                mFragments.put(s, c.newInstance(s, mEvent));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the instances built in initFragments; FragmentPagerAdapter asks for an item only
     * when that page's fragment is not already attached.
     */
    class NavigationAdapter extends FragmentPagerAdapter {

        public NavigationAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return mFragments.get(BroadcastSection.get(index));
        }

        @Override
        public int getCount() {
            return BroadcastSection.size();
        }
    }

    /**
     * The header hides when video plays or the screen is landscape, but only while the player
     * itself is visible; in every other case it is shown.
     */
    private void invalidateHeader() {
        if ((mPlayerView.isPlaying() || mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) && !mPlayerView.isHidden()) {
            hideHeader();
        } else {
            showHeader();
        }
    }

    private void showHeader() {
        mHeader.removeCallbacks(hideHeaderRunnable);
        // The fade starts only on a real visibility change, so repeated calls do not restart the
        // animation.
        if (mHeader.getVisibility() != View.VISIBLE) {
            mHeader.startAnimation(mHeaderFadeInAnimation);
        }
        mHeader.setVisibility(View.VISIBLE);
    }

    private void hideHeader() {
        mHeader.removeCallbacks(hideHeaderRunnable);
        if (mHeader.getVisibility() == View.VISIBLE) {
            mHeader.startAnimation(mHeaderFadeOutAnimation);
        }
        mHeader.setVisibility(View.GONE);
    }

    private void showPlayBtn() {
        // The play button is never shown in landscape; updateOrientation shows it again on return
        // to portrait when the player is paused.
        if (mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (mBtnPlay.getVisibility() != View.VISIBLE) {
                mBtnPlay.startAnimation(mPlayBtnInAnimation);
            }
            mBtnPlay.setVisibility(View.VISIBLE);
        }
    }

    private void hidePlayBtn() {
        // Removing the header runnable here has no effect on the button's own visibility, which is
        // always left GONE.
        mBtnPlay.removeCallbacks(hideHeaderRunnable);
        if (mBtnPlay.getVisibility() == View.VISIBLE) {
            mBtnPlay.startAnimation(mPlayBtnOutAnimation);
        }
        mBtnPlay.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateOrientation(newConfig);
    }

    /**
     * When the activity orientation changes, certain views need to be make visible or invisible.
     * <p/>
     * The view visibilties are likely to be reset to their default values, so overriding the visibility at the onConfigurationChanged event
     * is not viable and this functions needs to be called in onCreate as well
     */
    @SuppressLint("NewApi")
    private void updateOrientation(Configuration config) {
        int prevOrientation = mCurrentOrientation;

        // Acts only on a real change, so a configuration event with the same orientation leaves
        // the current view state alone.
        if (config.orientation != prevOrientation) {
            mCurrentOrientation = config.orientation;

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape goes fullscreen, hides the pager, indicator and toggle and shows the
                // black cover; invalidateHeader then hides the header, since landscape alone is
                // enough for that.
                getWindow().setFlags(FULLSCREEN_LAYOUT_FLAGS, FULLSCREEN_LAYOUT_FLAGS);

                findViewById(R.id.header).setVisibility(View.GONE);
                findViewById(R.id.viewpager).setVisibility(View.GONE);
                findViewById(R.id.cover_black).setVisibility(View.VISIBLE);
                findViewById(R.id.page_indicator).setVisibility(View.GONE);
                mVideoToggleBtn.setVisibility(View.GONE);

                invalidateHeader();
                hidePlayBtn();
            } else {
                getWindow().clearFlags(FULLSCREEN_LAYOUT_FLAGS);

                findViewById(R.id.header).setVisibility(View.VISIBLE);
                findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
                findViewById(R.id.page_indicator).setVisibility(View.VISIBLE);
                mVideoToggleBtn.setVisibility(View.VISIBLE);
                findViewById(R.id.cover_black).setVisibility(View.GONE);

                // A layout pass is requested so the player re-measures after the fullscreen flags
                // are cleared.
                mPlayerView.requestLayout();

                if (mPlayerView.isPaused()) {
                    showPlayBtn();
                }
                invalidateHeader();
            }
            // The player is told the new orientation only after the surrounding views have been
            // switched.
            mPlayerView.setOrientation(config.orientation);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_toggle_video:
                // Taps during the player's show or hide animation are ignored so the two paths
                // cannot overlap.
                if (mPlayerView.isAnimating()) {
                    return;
                }

                // Show path: sensor rotation is allowed again, the toggle drawables and player
                // appear after the animation duration, and the header is shown then set to
                // auto-hide 3000 ms later.
                if (mPlayerView.isHidden()) {
                    ((HorizontalExpandableView) findViewById(R.id.group_playback_time)).collapse();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mPlayerView.postDelayed(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            ((TransitionDrawable) mVideoToggleBtn.getBackground()).reverseTransition(250);
                            ((RotatingBitmapDrawable) mVideoToggleBtn.getDrawable()).rotate(0);
                            mPlayerView.show();
                            if (mPlayerView.isPaused()) {
                                showPlayBtn();
                            }
                        }
                    }, mPlayerView.getAnimationDuration());

                    invalidateHeader();
                    mPlayerView.postDelayed(hideHeaderRunnable, 3000);
                } else {
                    // Hide path: the toggle animates to its rotated state, orientation is forced
                    // to portrait and the playback time group expands once the player animation
                    // has had time to finish.
                    mPlayerView.hide();
                    ((TransitionDrawable) mVideoToggleBtn.getBackground()).resetTransition();
                    ((TransitionDrawable) mVideoToggleBtn.getBackground()).startTransition(250);
                    ((RotatingBitmapDrawable) mVideoToggleBtn.getDrawable()).rotate(180);

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mPlayerView.postDelayed(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            ((HorizontalExpandableView) findViewById(R.id.group_playback_time)).expand();
                        }
                    }, mPlayerView.getAnimationDuration());

                    invalidateHeader();
                    // When paused, the play button is dropped at once without its out animation,
                    // since the player is going away.
                    if (mPlayerView.isPaused()) {
                        mBtnPlay.clearAnimation();
                        mBtnPlay.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onPlaybackTimeSelected(float millis) {
        // Seeks only when the player allows going backward; the time is rounded to the nearest
        // millisecond, so 1500.6 becomes 1501.
        if (mPlayerView.canSeekBackward()) {
            mPlayerView.seekTo(Math.round(millis));
        }
    }

    @Override
    public void onPlaybackPause() {
        // Remembers whether video was playing before pausing, so onPlaybackResume can restore
        // exactly that state.
        mShouldResumeVideoPlayback = mPlayerView.isPlaying();
        mPlayerView.pause();
    }

    @Override
    public void onPlaybackResume() {
        if (mShouldResumeVideoPlayback) {
            mPlayerView.resume();

            mShouldResumeVideoPlayback = false;
        }
    }

    private int mPreLockedOrientationState = Integer.MIN_VALUE;

    @Override
    public void setOrientationLocked(boolean locked) {
        if (locked) {
            // The current requested orientation is saved so that unlocking can restore it.
            // Integer.MIN_VALUE means nothing is saved; -1 is the unspecified orientation.
            mPreLockedOrientationState = getRequestedOrientation();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (mPreLockedOrientationState != Integer.MIN_VALUE) {
                setRequestedOrientation(mPreLockedOrientationState);
                mPreLockedOrientationState = Integer.MIN_VALUE;
            }
        }
    }

    @Override
    public void onVideoViewStateChanged(int oldState, int newState) {
        invalidateHeader();

        // STATE_PREPARED has no break on purpose. It queues the header auto-hide and then falls
        // into default to hide the play button.
        switch (newState) {
            case BaseVideoView.STATE_PREPARED:
                mPlayerView.postDelayed(hideHeaderRunnable, 3000);
            default:
                hidePlayBtn();
                break;
            // Paused and completed show the play button. Completed also reaches
            // onPlaybackFinished in the next switch.
            case BaseVideoView.STATE_PAUSED:
            case BaseVideoView.STATE_PLAYBACK_COMPLETED:
                showPlayBtn();
                break;
        }


        // Idle, preparing, prepared, error and completed tell every fragment playback finished,
        // STATE_PLAYING tells them it started, and any other state such as paused leaves them
        // unchanged.
        switch (newState) {
            case BaseVideoView.STATE_ERROR:
            case BaseVideoView.STATE_IDLE:
            case BaseVideoView.STATE_PREPARING:
            case BaseVideoView.STATE_PREPARED:
            case BaseVideoView.STATE_PLAYBACK_COMPLETED:
                for (BroadcastSectionFragment frag : mFragments.values()) {
                    frag.onPlaybackFinished();
                }
                break;
            case BaseVideoView.STATE_PLAYING:
                for (BroadcastSectionFragment frag : mFragments.values()) {
                    frag.onPlaybackStarted();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void loadVideo() {
        Event event = mEvent;

        // A missing event, video or id shows the loading error dialog instead of a request; an id
        // that is not a base-10 number makes Long.parseLong throw NumberFormatException.
        if (event == null || event.getBroadcastVideo() == null || event.getBroadcastVideo().getVideoId() == null) {
            showAlertDialog(DIALOG_TYPE_VIDEO_LOADING_ERROR);
            return;
        } else {
            BrightcoveApi.getInstance().getVideoById(Long.parseLong(event.getBroadcastVideo().getVideoId()), new RequestResponseListener());
        }
    }

    @Override
    public TimeProvider getTimeProvider() {
        return mTimeProvider;
    }

    /**
     * Receives the Brightcove lookup started in loadVideo: a failure shows the loading error
     * dialog, and a response is reduced to one rendition by BrightcoveUtil and played as a single
     * video.
     */
    private class RequestResponseListener implements BrightcoveApi.BrightcoveResponseListener {
        @Override
        public void onError() {
            showAlertDialog(DIALOG_TYPE_VIDEO_LOADING_ERROR);
        }

        @Override
        public void onResponse(com.brightcove.mobile.mediaapi.model.Video response) {
            mPlayerView.playSingleVideo(BrightcoveUtil.selectRendition(response));
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        showAlertDialog(DIALOG_TYPE_VIDEO_LOADING_ERROR);
        return true;
    }
}
