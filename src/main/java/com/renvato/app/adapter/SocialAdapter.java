/*
 * Keeps every received comment and shows a subset as a list. In live mode every post is shown,
 * ordered by id; otherwise only posts stamped before the playback position are shown, ordered by
 * timestamp, newest first in both cases. setPosition adds or removes posts as the position moves
 * and reports the change in row count to the OnSocialEventListener. Newly visible posts are marked
 * with their arrival time, and getView plays a staggered fade and expand animation for a row drawn
 * within half a second of that mark. Ids of posts added by hand are recorded, so later copies are
 * dropped and getLatestId skips them.
 */
package com.renvato.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Comment;
import com.renvato.app.graphics.BitmapProcessor;
import com.renvato.app.graphics.RoundBitmapProcessor;
import com.renvato.app.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import se.evrato.util.NewImageLoader;

/**
 * Adapter class for rendering social content
 */
public class SocialAdapter extends BroadcastAdapter<Comment> implements View.OnClickListener {

    private static final long MAX_ADD_AND_ANIMATE_INTERVAL_MILLIS = 500;

    private OnSocialEventListener mOnSocialEventListener;
    private LayoutInflater mInflater;
    /**
     * Playback position in timestamp units; starts at -1 so the first forward move includes posts
     * stamped 0.
     */
    private long mPosition = -1;
    /**
     * Every accepted post, shown or not; span queries and getLatestId scan this.
     */
    private List<Comment> mPosts = new ArrayList<Comment>();

    private NewImageLoader.Loader mLoader;
    /**
     * Maps a post id to the elapsedRealtime at which it was marked for animation; getView removes
     * the entry as it animates.
     */
    private SparseArray<Long> mNewPosts;
    private final int mInAnimationDuration;
    private final DecelerateInterpolator mDecelerateInterpolator;
    private Handler mHandler;


    private boolean mEventIsLive = false;
    public void setIsLive( boolean isLive ){
        mEventIsLive = isLive;
    }

    public SocialAdapter( Context context ) {
        super( context );
        mInflater = LayoutInflater.from( context );
        mLoader = new NewImageLoader.Loader().cache().persist();
        mNewPosts = new SparseArray<Long>();
        mInAnimationDuration = context.getResources().getInteger( R.integer.anim_duration_fast );
        mDecelerateInterpolator = new DecelerateInterpolator();
        mHandler = new Handler();
    }

    /**
     * Moving back removes posts stamped in [position, old position) and reports a negative count
     * after removing them. Moving forward reports the count before inserting posts stamped in [old
     * position, position). Example: three posts in the span going forward give
     * onItemsCountChanged(3). setOnSocialEventListener must be called before the position first
     * changes.
     */
    @Override
    public void setPosition( long position ) {
        if ( position != mPosition ) {
            if ( position < mPosition ) {
                List<Comment> toRemove = getItemsInSpan( position, mPosition );
                removeAll( toRemove );
                mOnSocialEventListener.onItemsCountChanged( -toRemove.size() );
            } else if ( position > mPosition ) {
                List<Comment> toAdd = getItemsInSpan( mPosition, position );
                mOnSocialEventListener.onItemsCountChanged( toAdd.size() );
                addAll( toAdd );
            }
            mPosition = position;
        }
    }

    private List<Integer> mIdsToIgnore = new ArrayList<Integer>();

    /**
     * Example: ids 5, 9 and 7, with 9 ignored, give 7; the result is 0 when no eligible post
     * exists.
     */
    public int getLatestId() {
        int latestId = 0;
        for ( Comment comment : mPosts ) {
            if ( comment.getId() > latestId && !mIdsToIgnore.contains( comment.getId() ) ) {
                latestId = comment.getId();
            }
        }

        return latestId;
    }

    /**
     * Adds the post in proper order
     *
     * @param post
     * @param added if true, this post was manually added so ignore its ID
     */
    public void putPost( Comment post, boolean added ) {
        if ( post != null ) {
            if ( added ) {    // if manually added, ignore its ID for future posts
                mIdsToIgnore.add( post.getId() );
            } else {
                if ( mIdsToIgnore.contains( post.getId() ) ) {
                    return;     // if it's not manually added, but it's ID is to be 
                    // ignored, ignore it now
                }
            }

            // Appending does not order the list; putPosts sorts afterwards. Outside live mode the
            // strict < matches the exclusive bound of getItemsInSpan, and only a post newer than
            // row 0 is marked.
            mPosts.add( post );

            // If live, just add it
            if ( mEventIsLive ) {
                add( post );
                mNewPosts.put( post.getId(), SystemClock.elapsedRealtime() );
            } else if ( post.getTimestamp() < mPosition ) {
                add( post );
                if ( isAtTop( post ) ) {
                    mNewPosts.put( post.getId(), SystemClock.elapsedRealtime() );
                }

            }

        }
    }

    public void putPost( Comment post ) {
        putPost( post, false );
    }

    /**
     * Both comparators sort descending so row 0 is the newest, which isAtTop compares against.
     */
    public void sort() {
        sort( ( mEventIsLive ? ID_COMPARATOR : TIMESTAMP_COMPARATOR ) );

        notifyDataSetChanged();
    }

    public void putPosts( List<Comment> posts ) {
        for ( Comment post : posts ) {
            putPost( post );
        }

        sort();
    }

    private boolean isAtTop( Comment post ) {

        if ( getCount() > 0 ) {

            // If the event is live, check by ID
            if ( mEventIsLive ) {
                return getItem( 0 ).getId() < post.getId();

            } else {
                // Else check by timestamp
                return getItem( 0 ).getTimestamp() < post.getTimestamp();
            }

        }

        // If there are no items yet, then we return false, as we can't
        // determine if we're at the top (or even if the post is in the feed yet)
        return false;
    }

    /**
     * Each post goes to index 0, so the argument's last post ends up at the top; all of them are
     * marked for animation.
     */
    public void addAll( List<Comment> posts ) {
        for ( Comment post : posts ) {
            mNewPosts.put( post.getId(), SystemClock.elapsedRealtime() );
            insert( post, 0 );
        }
    }

    public void removeAll( List<Comment> posts ) {
        for ( Comment post : posts ) {
            remove( post );
        }
    }

    public void setOnSocialEventListener( OnSocialEventListener l ) {
        mOnSocialEventListener = l;
    }

    public static interface OnSocialEventListener {
        void onTimeClick( View view );

        void onItemsCountChanged( int diff );
    }

    public List<Comment> getItemsInSpan( long from, long to ) {
        ArrayList<Comment> toReturn = new ArrayList<Comment>();

        for ( Comment post : mPosts ) {
            if ( post.getTimestamp() >= from && post.getTimestamp() < to ) {
                toReturn.add( post );
            }
        }

        return toReturn;
    }

    /**
     * Post ids serve as stable row ids.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId( int position ) {
        return getItem( position ).getId();
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        Holder holder;
        View view = convertView;

        // New rows get a Holder and the time click listener once; recycled rows reuse both from
        // the tag.
        if ( view == null ) {
            holder = new Holder();
            view = mInflater.inflate( R.layout.list_item_social, null );
            Util.fixLayoutDirection( view );

            holder.title = (TextView) view.findViewById( R.id.txt_title );
            holder.text = (TextView) view.findViewById( R.id.txt_text );
            holder.time = (TextView) view.findViewById( R.id.txt_time );
            holder.profile = (ImageView) view.findViewById( R.id.img_profile );
            holder.container = (ScrollView) view.findViewById( R.id.expandable_view );

            holder.time.setOnClickListener( this );

            view.setTag( holder );
        } else {
            holder = (Holder) view.getTag();
        }

        Comment post = getItem( position );


        // The profile image is loaded through the cached, persisting loader and rounded by the
        // shared processor.
        mLoader.setImageUrl( post.getImage() ).setBitmapProcessors( mBitmapProcessor )
                .setImageView( holder.profile ).forcePng().load();

        // Timestamps are rounded before formatting; live rows hide the time.
        holder.time.setText( mEventIsLive ? "" : Util.stringForTime( Math.round( post.getTimestamp() ) ) );
        holder.time.setVisibility( mEventIsLive ? View.GONE : View.VISIBLE );

        holder.title.setText( post != null && post.getAuthor() != null ? post.getAuthor() : "No name" );
        holder.text.setText( post.getText() );

        // 0 means unmarked. The mark is removed before animating, so a row redrawn inside the 500
        // ms window animates only once.
        long time = mNewPosts.get( post.getId(), 0l );

        if ( time != 0 && SystemClock.elapsedRealtime() - time < MAX_ADD_AND_ANIMATE_INTERVAL_MILLIS ) {
            mNewPosts.remove( post.getId() );

            // Fields fade in one after another after the expand duration: profile at the duration,
            // title 100 ms later, text 250 ms later and, outside live mode, time 400 ms later.
            fadeInDelayed( holder.profile, mInAnimationDuration );
            fadeInDelayed( holder.title, mInAnimationDuration + 100 );
            fadeInDelayed( holder.text, mInAnimationDuration + 250 );

            if ( !mEventIsLive ) {
                fadeInDelayed( holder.time, mInAnimationDuration + 400 );
            }

            animateIn( holder.container, SystemClock.elapsedRealtime() );
        } else {
            // Recycled views may still be hidden or mid-fade from an earlier animation, so rows
            // that do not animate clear it and become visible.
            holder.profile.clearAnimation();
            holder.profile.setVisibility( View.VISIBLE );
            holder.title.clearAnimation();
            holder.title.setVisibility( View.VISIBLE );
            holder.text.clearAnimation();
            holder.text.setVisibility( View.VISIBLE );
        }

        return view;
    }

    class Holder {
        TextView title;
        TextView text;
        TextView time;
        ImageView profile;
        ScrollView container;
    }

    /**
     * Expands the container from zero to the height of its first child, recomputing the height
     * from elapsed time on each frame. Example with a 200 ms duration and a 120 px child: at 100
     * ms the decelerate curve turns 0.5 into 0.75, giving 90 px. It ends at WRAP_CONTENT.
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

    /**
     * Hides the view and cancels any running animation at once; after the delay it shows the view
     * and plays fade_in without keeping its end state.
     */
    private void fadeInDelayed( final View view, int delay ) {
        view.setVisibility( View.INVISIBLE );
        view.clearAnimation();

        mHandler.postDelayed( new Runnable() {

            @Override
            public void run() {
                Animation anim = AnimationUtils.loadAnimation( getContext(), R.anim.fade_in );

                anim.setFillAfter( false );
                view.setVisibility( View.VISIBLE );

                view.startAnimation( anim );
            }
        }, delay );
    }

    /**
     * Only taps on the time label are forwarded.
     */
    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.txt_time:
                if ( mOnSocialEventListener != null ) {
                    mOnSocialEventListener.onTimeClick( v );
                }
                break;
        }
    }

    /**
     * Newest timestamp first; used outside live mode.
     */
    private static final Comparator<Comment> TIMESTAMP_COMPARATOR = new Comparator<Comment>() {
        @Override
        public int compare( Comment lhs, Comment rhs ) {
            if ( lhs.getTimestamp() > rhs.getTimestamp() ) {
                return -1;
            } else if ( lhs.getTimestamp() < rhs.getTimestamp() ) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Highest id first; used in live mode.
     */
    private static final Comparator<Comment> ID_COMPARATOR = new Comparator<Comment>() {
        @Override
        public int compare( Comment lhs, Comment rhs ) {
            if ( lhs.getId() > rhs.getId() ) {
                return -1;
            } else if ( lhs.getId() < rhs.getId() ) {
                return 1;
            } else {
                return 0;
            }
        }
    };
    /**
     * One round processor is shared by every row's profile image load.
     */
    private BitmapProcessor mBitmapProcessor = new RoundBitmapProcessor();
}
