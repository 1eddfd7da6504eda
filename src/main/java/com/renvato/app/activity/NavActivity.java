/*
 * Hosts the main screen: a horizontal ViewPager with one prebuilt SectionFragment per Section.
 * Each of those fragments pages vertically through events and reports its scrolling back through
 * the OnChildPageChangeListener methods. Horizontal scrolling, reported through the indicator's
 * listener, fades the overview in and out, slides the title bars and timeline, and blurs the
 * background. Vertical scrolling in the current section moves the timeline through event dates,
 * swaps the title texts and keeps the other fragments on the same event index. The shared state is
 * mCurrentSection and mEventIndex, mirrored into the action manager; fragments must exist before
 * the adapter is set, and the first position is applied after layout.
 */
package com.renvato.app.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.GooglePlayApi;
import com.renvato.api.model.Event;
import com.renvato.api.response.AppDataResponse;
import com.renvato.app.adapter.OverviewAdapter;
import com.renvato.app.constants.Section;
import com.renvato.app.dialog.AlertDialogFragment;
import com.renvato.app.fragment.TutorialFragment;
import com.renvato.app.fragment.base.SectionFragment;
import com.renvato.app.logic.EventsManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.ServerClock;
import com.renvato.app.util.Usage;
import com.renvato.app.util.Util;
import com.renvato.app.widget.OverviewListView;
import com.renvato.app.widget.OverviewView;
import com.renvato.app.widget.ParallaxImageView;
import com.renvato.app.widget.TimelineView;
import com.renvato.app.widget.ViewPagerIndicator;
import com.renvato.app.widget.util.TouchSim;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.Request;

public class NavActivity extends BaseActivity implements SectionFragment.OnChildPageChangeListener, TutorialFragment.TutorialCallback {

    private static final int PAGECOUNT = Section.size();
    private static final String TAG = NavActivity.class.getSimpleName();
    
    private ViewPagerIndicator mViewPagerIndicator; 
    private OverviewAdapter mOverviewAdapter;
    private OverviewListView mOverviewList;
    private OverviewView mOverviewView;
    private FragmentPagerAdapter mAdapter;
    /**
     * Set on each horizontal scroll and passed straight to the background as its overscroll
     * progress.
     */
    private float mCurrentBackgroundImageOffset;
    private TimelineView mTimeline;
    private Animation mInFromBottom;
    /**
     * Section whose vertical scrolling drives the shared views; child callbacks from any other
     * section are ignored by onPageScrolled and onPageSelected.
     */
    private Section mCurrentSection = Section.EVENTS;
    /**
     * One fragment per Section, built once by initFragments and handed out by NavigationAdapter,
     * so the pager reuses these instances.
     */
    private final HashMap<Section, SectionFragment> mFragments = new HashMap<Section, SectionFragment>();
    /**
     * Index of the shown event; starts at the event closest to server time and follows each child
     * page selection in the current section.
     */
    private int mEventIndex = 0;
    private ViewPager mViewPager;
    private View mTitlebarNext;
    private View mTitlebarCurrent;
    private ParallaxImageView mBackgroundImage;
    private Drawable mOverscrollGlow;
    private Drawable mOverscrollEdge;
    private Drawable mOverscrollLogo;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before the adapter is created, because NavigationAdapter serves its pages from
        // mFragments.
        initFragments();
        
        mInFromBottom = AnimationUtils.loadAnimation(this, R.anim.show_view_pager_indicator);
        // Makes the indicator visible as the slide-in starts, since the overview transition leaves
        // it INVISIBLE.
        mInFromBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                if(mViewPagerIndicator != null) mViewPagerIndicator.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) { }
        });

        if(Manager.getEventsManager().getEvents() != null) {
            // find out which event's live date is closest to now
            long closest = Long.MAX_VALUE, now = ServerClock.currentTimeMillis(), distance;
            int closestIndex = 0;
            // Uses absolute distance, so a past event counts as much as a future one: with events
            // at now-2h and now+3h, index 0 wins. Ties keep the earlier index because the
            // comparison is strict.
            for(int i = 0; i < Manager.getEventsManager().size(); i++) {
                distance = Math.abs(Manager.getEventsManager().getEventByIndex(i).getLiveDate().getTime() - now);
                if(distance < closest) {
                    closestIndex = i;
                    closest = distance;
                }
            }
            
            mEventIndex = closestIndex;
            Manager.getActionManager().setCurrentIndex(mEventIndex);
        }
        
        setContentView(R.layout.activity_nav);

        Util.fixLayoutDirection(getWindow().getDecorView());
        
        mTimeline = (TimelineView) findViewById(R.id.timeline);
        mTitlebarCurrent = findViewById(R.id.titlebar_current);
        mTitlebarNext = findViewById(R.id.titlebar_next);
        mViewPager = (ViewPager)findViewById(R.id.pager);
        
        // mutate() gives these drawables their own state, so the per-event color filters set in
        // onPageScrolled do not tint other users of the same resources.
        mOverscrollGlow = getResources().getDrawable(R.drawable.overscroll_glow).mutate();
        mOverscrollEdge = getResources().getDrawable(R.drawable.overscroll_edge).mutate();
        mOverscrollLogo = getResources().getDrawable(R.drawable.overscroll_logo_small).mutate();
        Util.setOverscrollDrawable(mViewPager, mOverscrollEdge, mOverscrollGlow, mOverscrollLogo);
        
        mOverviewView = (OverviewView)findViewById(R.id.overviewview);
        mOverviewView.setFooterDrawable(getResources().getDrawable(R.drawable.ic_banner));
        mOverviewView.setTouchReciever(mViewPager);
        mOverviewView.setOnChildPageChangeListener(this);
        mOverviewView.setCurrentItem(Section.EVENTS, mEventIndex);
        
        mViewPagerIndicator = (ViewPagerIndicator)findViewById(R.id.page_indicator);
        mViewPagerIndicator.setTitleProvider(new ViewPagerIndicator.TitleProvider() {
            @Override public int size() { return Section.size(); }
            @Override public String getTitle(int position) {
                final Section s = Section.get(position);
                // Positions outside the Section range get an empty title.
                return s != null ? s.name() : "";
            }
        });
        
        mTitlebarCurrent.findViewById(R.id.img_info).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads mEventIndex at click time, so the dialog describes whichever event is
                // current then.
                final Event event = Manager.getEventsManager().getEventByIndex(mEventIndex);
                
                AlertDialogFragment frag = AlertDialogFragment.newInstance(
                        event.getTitle(), 
                        event.getDescription(),
                        R.string.dialog_btn_close
                );
                showDialogFragment(frag);
                FlurryHelper.logEvent(
                        "Did click event info button", 
                        new String[] {"Event",  event.getTitle()});
            }
        });
        
        mBackgroundImage = (ParallaxImageView)findViewById(R.id.img_background);
        
        mAdapter = new NavigationAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_metro_margin));
        // A limit equal to the section count keeps every section page retained while off screen,
        // so the neighbour fragments updated in onPageScrolled keep their views.
        mViewPager.setOffscreenPageLimit(Section.size());
        
        mViewPagerIndicator.setViewPager(mViewPager);

        mViewPagerIndicator.setOnPageChangeLister(new ViewPager.OnPageChangeListener() {
            private int mPrevPositionX;
            @Override public void onPageScrollStateChanged(int state) { }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // calculate horizontal fading progress
                final float progress = Math.max(0.0f, Math.min(1.0f, position + positionOffset - 1.0f));
                updateTitlePositionsX(progress);
                updateTimelinePositionX(progress);
                mBackgroundImage.setBlurRadius(progress);
                // Zoom instead runs from 0 to 1 between the first and second pages.
                mTimeline.setZoom(Math.min(1.0f, position + positionOffset));
                
                // calculate offset strength for the image-background-view
                mCurrentBackgroundImageOffset = Math.max(0.0f, position + positionOffset - 1.0f) / (Section.size() - 2);
                mBackgroundImage.setOverscrollProgress(mCurrentBackgroundImageOffset);
                
                // handle overview transition
                int fixedPosition = position;
                if(fixedPosition == 0) {
                    // offset is 0.0 - 1.0 between the first two items
                    // remap it to 0.0 - 1.0 between the first item and showing the fullsize overview 
                    if(positionOffset > 0.966f) {
                        // Past 0.966 the overview counts as fully gone, as page 1 with offset 0;
                        // below it, an offset of 0.483 for example scales to 0.5.
                        fixedPosition = 1;
                        positionOffset = 0.0f;
                    } else {
                        positionOffset /= 0.966f;
                    }
                }
                if(fixedPosition == 0) {
                    // Comparing with mPrevPositionX makes the show and hide steps run only on the
                    // transition into or out of page 0, not on every scroll frame.
                    if(mPrevPositionX != fixedPosition) {
                        mOverviewView.setVisibility(View.VISIBLE);
                        mOverviewView.setCurrentItem(Section.EVENTS, mEventIndex);
                        mViewPagerIndicator.setVisibility(View.INVISIBLE);
                    }
                    // The overview takes touches only while it is fully shown, that is while the
                    // remapped offset is essentially 0.
                    mOverviewView.setTouchable(positionOffset <= 0.0001f);
                    mOverviewView.setProgress(Math.min(1.0f, fixedPosition + positionOffset));
                } else if(fixedPosition == 1 && mPrevPositionX == 0){
                    // Moving from the overview to page 1 slides the indicator back in and removes
                    // the overview from layout.
                    mViewPagerIndicator.startAnimation(mInFromBottom);
                    mOverviewView.setVisibility(View.GONE);
                }                
                
                // hide the background item when we're on overview and fading away
                mBackgroundImage.setEnabled(fixedPosition > 0 || positionOffset > 0.25f ? true : false);
                
                mPrevPositionX = fixedPosition;
            }
            @Override public void onPageSelected(int position) {
                // Remembers the pages beside the new one; onPageScrolled fades and re-indexes
                // these neighbours during vertical scrolling.
                mLeftFragment = position > 0 ? (SectionFragment) mAdapter.getItem(position - 1) : null;
                mRightFragment = position + 1 < mAdapter.getCount() ? (SectionFragment) mAdapter.getItem(position + 1) : null;

                // mCurrentSection still holds the previous section here, so leaving the overview
                // pushes the current event index to every fragment before the section switches.
                if(mCurrentSection == Section.OVERVIEW) {
                    for(final SectionFragment frag : mFragments.values()) {
                        frag.setEventIndex(mCurrentSection, mEventIndex, true);
                    }
                }
                
                // set correct section type since the offscreen listener has set what the pager looks at
                mCurrentSection = Section.get(position);
                
                Manager.getActionManager().setCurrentSection(mCurrentSection);
            }
        });
        
        // apply the initial position once the pager is laid out
        mViewPager.post(new Runnable() {
            @Override public void run() {
                // Both child callbacks pass mCurrentSection, so their section checks succeed and
                // the titles, timeline and overscroll tint are filled for the starting event with
                // offset 0.
                mViewPager.setCurrentItem(mCurrentSection.ordinal());
                onPageScrolled(mCurrentSection, mEventIndex, 0.0f, 0);
                onPageSelected(mCurrentSection, mEventIndex);
            }
        });
        
        // Shows the tutorial while the startup count is at most the configured number of times.
        if(Usage.getStartupsCount(this) <= getResources().getInteger(R.integer.tutorial_display_times)) {
            // one of the first startups
            showTutorial();
        }
        
        checkForNewAppVersion();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the self-rescheduling refresh; onPause cancels it.
        scheduleEventUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while paused, so it does not keep rescheduling itself.
        mViewPager.removeCallbacks(mUpdateLayoutRunnable);
    }


    private void scheduleEventUpdates() {
        // Delay is the time until the upcoming event plus one second: an event 60000 ms away gives
        // 61000 ms, so the refresh lands just after that moment.
        mViewPager.postDelayed(mUpdateLayoutRunnable, 
                Manager.getEventsManager().getUpcomingTime() - ServerClock.currentTimeMillis() + 1000);
    }

    private void showTutorial() {
        showDialogFragment(TutorialFragment.newInstance());
    }

    private void checkForNewAppVersion() {
        // Only a successful response carrying a version leads to a comparison; errors are dropped.
        GooglePlayApi.getAppData(new ResponseListener<AppDataResponse>() {
            @Override
            public void onResponse(AppDataResponse response, Request<? extends AppDataResponse> request) {
                if(response.isOk() && response.getSoftwareVersion() != null) {
                    compareAppVersions(response.getSoftwareVersion());
                }
            }
            
            @Override
            public void onError(Throwable cause, Request<? extends AppDataResponse> request) {
            }
        });
        
    }

    private void compareAppVersions(String newVersion) {
        if(newVersion == null) {
            return;
        }
        final String trimmedVersion = newVersion.trim();
        try {
            final String currentAppVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final String mostRecentPushVer = PreferenceManager.getDefaultSharedPreferences(this).getString("app_version", ""); 
            // Prompts only when the store version differs both from the installed versionName and
            // from the last version already prompted for.
            if(!trimmedVersion.equals(currentAppVer) && !trimmedVersion.equals(mostRecentPushVer)) {
                // new version, show dialog
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("app_version", trimmedVersion).commit();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Matches the id given to the update button below; other values do
                        // nothing.
                        switch(which) {
                            case R.id.btn_update:
                                dialog.dismiss();
                                // Opens the app's store page through the market: scheme.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                break;
                        }

                    }
                    
                };
                String title = getString(R.string.dialog_new_version_title);
                String desc = getString(R.string.dialog_new_version_description, getString(R.string.app_name), trimmedVersion);
                
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, desc);
                AlertDialogFragment.Button button = new AlertDialogFragment.Button(R.string.dialog_btn_update, listener, R.id.btn_update);
                button.drawableLeft = R.drawable.ic_btn_stream;
                dialog.addButton(button);
                
                showDialogFragment(dialog);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    
    }

    /**
     * Invalidates and relayouts the pager, then schedules itself again for the next upcoming
     * event.
     */
    private Runnable mUpdateLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            mViewPager.postInvalidate();
            mViewPager.requestLayout();
            
            scheduleEventUpdates();
        }
    };
    
    private void initFragments() {
        for(final Section s : Section.values()) {
            try {
                // Each Section names its fragment class, which needs a public constructor taking a
                // Section; if reflection fails, that section gets no map entry and the adapter
                // returns null for it.
                Constructor<? extends SectionFragment> c = s.fragment.getConstructor(Section.class);
                mFragments.put(s, c.newInstance(s));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateTimelinePositionY(int position, float positionOffset) {
        final EventsManager em = Manager.getEventsManager();
        if(position + 1 < em.size()) {
            // Interpolates from this event's date toward the next: start 1000, stop 5000 and
            // offset 0.25 give 1000 + 4000 * 0.25 = 2000.
            long start = em.getEventByIndex(position).getLiveDate().getTime(), stop = em.getEventByIndex(position + 1).getLiveDate().getTime(),
                time = (long) (start + (Math.abs(start - stop)) * positionOffset);
            
            mTimeline.setTime(time);
        } else if (position == em.size() - 1) {
            mTimeline.setTime(em.getEventByIndex(position).getLiveDate().getTime());
        }
    }
    
    private void updateTimelinePositionX(float progress) {
        
        // Hidden once progress reaches 1; the scroll grows with progress, e.g. width 400 at 0.5
        // scrolls by 200.
        if(progress < 1.0f) {
            mTimeline.setVisibility(View.VISIBLE);
        } else {
            mTimeline.setVisibility(View.GONE);
        }
        
        mTimeline.scrollTo((int)(mTimeline.getWidth() * progress), 0);
    }

    @Override public void onPageScrollStateChanged(Section section, int state) {
        if(mCurrentSection != section) {
        }
    }

    private SectionFragment mLeftFragment = null;
    private SectionFragment mRightFragment = null;
    
    @SuppressLint("NewApi") 
    @Override public void onPageScrolled(Section section, int position, float positionOffset, int positionOffsetPixels) {
        // View.setAlpha needs API 11, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(mLeftFragment != null && mLeftFragment.getView() != null) {
                // Neighbour pages are visible only near rest: alpha falls from 1 to 0 over offsets
                // 0 to about 0.17, and rises from 0 at 0.84 to 0.96 at 1.
                mLeftFragment.getView().setAlpha(positionOffset > 0.5f ? Math.max(0f, positionOffset - 0.84f)*6f : Math.max(0f, 1.0f - positionOffset*6f));
                // Keeps neighbours on the event nearest the current scroll point, so a sideways
                // swipe lands on the same event.
                if(mLeftFragment.getEventIndex() != Math.round(position + positionOffset)) {
                    mLeftFragment.setEventIndex(section, Math.round(position + positionOffset), true);
                }
            }
            if(mRightFragment != null && mRightFragment.getView() != null) {
                mRightFragment.getView().setAlpha(positionOffset > 0.5f ? Math.max(0f, positionOffset - 0.84f)*6f : Math.max(0f, 1.0f - positionOffset*6f));
                if(mRightFragment.getEventIndex() != Math.round(position + positionOffset)) {
                    mRightFragment.setEventIndex(section, Math.round(position + positionOffset), true);
                }
            }
        }
        
        
        // Only the visible section drives the shared views below.
        if(mCurrentSection != section) {
            return;
        }
        
        final EventsManager em = Manager.getEventsManager();
        
        mBackgroundImage.setPosition(position, positionOffset);
        
        updateTimelinePositionY(position, positionOffset);
        updateTitlePositionsY(position, positionOffset);
        
        // Maps scrolling over all events to 0..1: with 3 events, position 1 at offset 0.5 gives
        // 1.5 / 2 = 0.75.
        mTimeline.setProgress((position + positionOffset) / (em.size() - 1));
        
        // Title texts, info buttons and the overscroll tint change only when the event index
        // changes; mPrevPositionY starts at -1, so the first call fills them.
        if(position != mPrevPositionY) {
            Event ev = em.getEventByIndex(position);
            ((TextView)mTitlebarCurrent.findViewById(R.id.txt_title)).setText(ev.isDisabled() ? getString(R.string.tba) : ev.getTitleUpperCase());
            // Disabled events show the TBA string and hide the info button; the button also needs
            // a non-empty description.
            mTitlebarCurrent.findViewById(R.id.img_info).setVisibility(ev.getDescription() != null && ev.getDescription().length() != 0 && !ev.isDisabled() ? View.VISIBLE : View.GONE);
            // With no following event, the next title bar keeps its previous text.
            if(em.size() > position + 1) {
                ev = em.getEventByIndex(position + 1);
                ((TextView)mTitlebarNext.findViewById(R.id.txt_title)).setText(ev.isDisabled() ? getString(R.string.tba) : ev.getTitleUpperCase());
                mTitlebarNext.findViewById(R.id.img_info).setVisibility(ev.getDescription() != null && ev.getDescription().length() != 0 && !ev.isDisabled() ? View.VISIBLE : View.GONE);
            }
            
            // MULTIPLY tints the glow and edge with the current event's image color.
            mOverscrollGlow.setColorFilter(Manager.getImageManager().get(position).overscrollColor, PorterDuff.Mode.MULTIPLY);
            mOverscrollEdge.setColorFilter(Manager.getImageManager().get(position).overscrollColor, PorterDuff.Mode.MULTIPLY);
        }
        
        mPrevPositionY = position;
    }

    
    @Override public void onPageSelected(Section section, int position) {
        if(mCurrentSection != section) {
            return;
        }
        for(SectionFragment f : mFragments.values()) {
            // The direction flag compares against the old mEventIndex, so this loop must run
            // before mEventIndex is updated; in the EVENTS section the flag is always true.
            f.setEventIndex(section, position, section == Section.EVENTS ? true : mEventIndex < position);
        }
        
        mOverviewView.setCurrentItem(section, position);
        
        mEventIndex = position;
        Manager.getActionManager().setCurrentIndex(mEventIndex);
        Manager.getActionManager().setCurrentSection(section);
    }
    
    
    /**
     * Index last handled by onPageScrolled; -1 forces the first refresh.
     */
    private int mPrevPositionY = -1;
    
    private void updateTitlePositionsY(int position, float offset) {
        final int h = mViewPager.getHeight();
        
        // With h 800 at offset 0.25, the current title ends 200 above its place and the next
        // one 600 below it.
        mTitlebarCurrent.setTranslationY(-Math.round(h * offset));
        mTitlebarNext.setTranslationY(-Math.round(h * offset - h));
    }
    
    
    private void updateTitlePositionsX(float progress) {
        final int w = mTitlebarCurrent.getWidth();
        // Both title bars are shifted right by w * (1 - progress): the full width at progress 0
        // and in place at 1, so they slide in as the pager moves from the second to the third
        // page.
        mTitlebarCurrent.setTranslationX(w - Math.round(w * progress));
        mTitlebarNext.setTranslationX(w - Math.round(w * progress));
    }
    
    /* used by tutorial fragment */
    @Override
    public void simulateTouch(TouchSim.Builder touchBuilder) {
        // The simulated gesture is played on the pager.
        touchBuilder.start(mViewPager);
    }
    
    /**
     * Returns the prebuilt fragment for Section.get(index) instead of creating one, so the
     * repeated getItem calls in onPageSelected yield the same instances.
     */
    class NavigationAdapter extends FragmentPagerAdapter {

        public NavigationAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Section section = Section.get(index);
            return mFragments.get(section);
        }

        @Override
        public int getCount() {
            return PAGECOUNT;
        }
        
    }
    
}
