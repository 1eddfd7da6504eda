/*
 * Keeps every received live story and lists only those stamped before the current playback
 * position, with the newest at the top. A repeating handler task reads the time provider and calls
 * setPosition, which inserts stories crossed while moving forward at the top and removes stories
 * passed while moving back. Newly shown stories are stamped with their arrival time, and getView
 * animates a row once if it is drawn within half a second of that stamp. Items must be LiveStory,
 * since the comparator and getView cast to it.
 */
package com.renvato.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.api.model.LiveStory;
import com.renvato.api.model.Story;
import com.renvato.app.logic.Manager;
import com.renvato.app.provider.TimeProvider;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Feed adapter for live stories, showing those before the current playback position.
 */
public class LiveStoryAdapter extends FeedAdapter implements View.OnClickListener {

    /**
     * Rows drawn later than this after being marked appear without the entrance animation.
     */
    private static final long MAX_ADD_AND_ANIMATE_INTERVAL_MILLIS = 500;

    private LayoutInflater mInflater;

    /**
     * Starts at -1 so the first forward move also includes stories stamped 0.
     */
    private long mPosition = -1;
    private int mInAnimationDuration;
    private final DecelerateInterpolator mDecelerateInterpolator;
    private TimeProvider mTimeProvider;


    /**
     * Maps a story id to the elapsedRealtime at which it was marked for animation; getView removes
     * the entry when it animates the row.
     */
    private SparseArray<Long> mNewStories;
    /**
     * All stories ever put, shown or not; setPosition and getLatestId scan this rather than the
     * adapter's list.
     */
    private List<LiveStory> mStories = new ArrayList<LiveStory>();

    private OnLiveStoryClickListener mOnLiveStoryClickListener;


    /**
     * When true, getView hides the playback time label and detaches its click listener.
     */
    private boolean mEventIsLive = false;
    public void setIsLive( boolean isLive ){
        mEventIsLive = isLive;
    }


    public LiveStoryAdapter( Context context, int index ) {
        super( context, index );
        mInflater = LayoutInflater.from( context );
        mInAnimationDuration = context.getResources().getInteger( R.integer.anim_duration_fast );
        mDecelerateInterpolator = new DecelerateInterpolator();
        mNewStories = new SparseArray<Long>();
        mHandler = new Handler();
    }

    /**
     * Sorting happens once after the loop, because putStory only appends.
     */
    public void putStories( List<LiveStory> stories ) {
        for ( LiveStory liveStory : stories ) {
            putStory( liveStory );
        }

        sort();
    }

    /**
     * The strict < matches the exclusive upper bound of getItemsInSpan. A story is marked only if
     * it is later than row 0, which the descending sort keeps as the newest shown story, so a
     * story put into an empty list is not animated.
     */
    public void putStory( LiveStory story ) {
        mStories.add( story );

        if ( story.getVideoPositionTimestamp() < mPosition ) {
            add( story );

            if ( isAtTop( story ) ) {
                mNewStories.put( story.getId(), SystemClock.elapsedRealtime() );
            }
        }
    }

    private boolean isAtTop( LiveStory story ) {
        return ( getCount() > 0 && ( (LiveStory) getItem( 0 ) ).getVideoPositionTimestamp() < story.getVideoPositionTimestamp() );
    }

    /**
     * Inserting each story at index 0 leaves the argument's last story at the top; every inserted
     * story is marked for animation.
     */
    public void addAll( List<LiveStory> stories ) {

        for ( Story story : stories ) {

            insert( story, 0 );
            mNewStories.put( story.getId(), SystemClock.elapsedRealtime() );
        }
    }

    public void sort() {
        sort( COMPARATOR );

        notifyDataSetChanged();
    }

    public void removeAll( List<LiveStory> stories ) {
        for ( Story story : stories ) {
            remove( story );
        }
    }

    public int getLatestId() {
        int latestId = 0;
        for ( Story story : mStories ) {
            if ( story.getId() > latestId ) {
                latestId = story.getId();
            }
        }
        return latestId;
    }

    /**
     * Layout used for a fresh row; the overriding getView below reads the Holder tag from the view
     * the superclass returns.
     */
    @Override
    public View getView() {
        return mInflater.inflate( R.layout.list_item_livestory, null );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View view = super.getView( position, convertView, parent );
        Holder holder = (Holder) view.getTag();

        LiveStory story = (LiveStory) getItem( position );

        holder.playbackTime.setVisibility( mEventIsLive ? View.GONE : View.VISIBLE );
        holder.playbackTime.setOnClickListener( mEventIsLive ? null : this );
        holder.playbackTime.setText( Util.stringForTime( story.getVideoPositionTimestamp() ) );

        // 0 means unmarked. The mark is removed before animating, so a row redrawn inside the
        // window does not animate twice.
        long time = mNewStories.get( story.getId(), 0l );

        if ( time != 0 && SystemClock.elapsedRealtime() - time < MAX_ADD_AND_ANIMATE_INTERVAL_MILLIS ) {
            mNewStories.remove( story.getId() );

            animateIn( view, SystemClock.elapsedRealtime() );
            // Content fades in only after the height animation's duration, once the row has
            // opened.
            fadeInDelayed( view, mInAnimationDuration );
        }

        return view;
    }

    @Override
    public void onExpand() {
        Event event = Manager.getEventsManager().getEventByIndex( getIndex() );
        if ( event == null )
            event = Manager.getEventsManager().getWebcast();

        if ( event != null )
            FlurryHelper.logEvent( "Did expand story", new String[] { "Event", event.getTitle() } );
    }

    /**
     * Each frame recomputes the height from elapsed time. Example with a 200 ms duration and an 80
     * px first child: at 100 ms the fraction 0.5 becomes 1 - 0.5 squared = 0.75 on the decelerate
     * curve, giving 60 px. At full height the view reverts to WRAP_CONTENT. The view must be a
     * ViewGroup with at least one child.
     */
    private void animateIn( final View toAnimate, final long start ) {
        mHandler.post( new Runnable() {

            @Override
            public void run() {
                float p = mDecelerateInterpolator.getInterpolation(
                        Math.min( 1f, ( (float) ( SystemClock.elapsedRealtime() - start ) / mInAnimationDuration ) ) );
                toAnimate.getLayoutParams().height = Math.round( p * ( (ViewGroup) toAnimate ).getChildAt( 0 ).getHeight() );
                toAnimate.requestLayout();
                if ( p < 1f ) {
                    toAnimate.post( this );
                } else {
                    toAnimate.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        } );


    }

    private void fadeInDelayed( final View view, int delay ) {
        // The view is hidden and held at zero alpha until the delayed task shows it with fade_in.
        view.setVisibility( View.INVISIBLE );

        view.startAnimation( new AlphaAnimation( 0, 0 ) );

        mHandler.postDelayed( new Runnable() {

            @Override
            public void run() {
                view.setVisibility( View.VISIBLE );
                view.startAnimation( AnimationUtils.loadAnimation( getContext(), R.anim.fade_in ) );
            }
        }, delay );
    }

    /**
     * Moving backward removes stories stamped in [position, old position); moving forward inserts
     * those in [old position, position). Example: going from 10000 to 15000 inserts the stories
     * stamped 10000 through 14999.
     */
    public void setPosition( long position ) {
        if ( position != mPosition ) {
            if ( position < mPosition ) {
                removeAll( getItemsInSpan( position, mPosition ) );
            } else if ( position > mPosition ) {
                addAll( getItemsInSpan( mPosition, position ) );
            }
            mPosition = position;
        }
    }

    public static interface OnLiveStoryClickListener extends OnStoryClickListener {

        void onTimeClick( View view );

    }

    public List<LiveStory> getItemsInSpan( long from, long to ) {
        ArrayList<LiveStory> toReturn = new ArrayList<LiveStory>();

        for ( LiveStory story : mStories ) {
            if ( story.getVideoPositionTimestamp() >= from && story.getVideoPositionTimestamp() < to ) {
                toReturn.add( story );
            }
        }

        return toReturn;
    }

    /**
     * A typed reference is kept only for the live interface, which onClick needs for time taps.
     */
    @Override
    public void setOnStoryClickListener( OnStoryClickListener l ) {
        super.setOnStoryClickListener( l );

        if ( l instanceof OnLiveStoryClickListener ) {
            mOnLiveStoryClickListener = (OnLiveStoryClickListener) l;
        }
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.txt_playback_time:
                if ( mOnLiveStoryClickListener != null ) {
                    mOnLiveStoryClickListener.onTimeClick( v );
                }
                break;
        }
    }

    private Handler mHandler;

    public void pause() {
        mHandler.removeCallbacks( mTimeUpdateRunnable );
    }

    public void resume() {
        start();
    }

    /**
     * Truncates the provider's time to int; with no provider set, the task stops without
     * rescheduling.
     */
    private Runnable mTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if ( mTimeProvider != null ) {
                int time = (int) mTimeProvider.getTime();
                setPosition( time );

                mHandler.postDelayed( this, SystemClock.elapsedRealtime() % 1000 );
            }
        }
    };

    /**
     * Removing first keeps at most one update task queued, so repeated resume or setTimeProvider
     * calls do not run parallel loops.
     */
    private void start() {
        mHandler.removeCallbacks( mTimeUpdateRunnable );
        mHandler.post( mTimeUpdateRunnable );
    }

    public void setTimeProvider( TimeProvider timeProvider ) {
        mTimeProvider = timeProvider;

        start();
    }

    /**
     * Sorts descending, so row 0 is the newest story, which isAtTop relies on.
     */
    private static final Comparator<Story> COMPARATOR = new Comparator<Story>() {
        @Override
        public int compare( Story lhs, Story rhs ) {
            if ( ( (LiveStory) lhs ).getVideoPositionTimestamp() > ( (LiveStory) rhs ).getVideoPositionTimestamp() ) {
                return -1;
            } else if ( ( (LiveStory) lhs ).getVideoPositionTimestamp() < ( (LiveStory) rhs ).getVideoPositionTimestamp() ) {
                return 1;
            } else {
                return 0;
            }
        }
    };
}
