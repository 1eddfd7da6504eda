/*
 * Renders one row per event, sizing its background and logo from a shared progress value.
 * setDimensionsAndProgress stores the row height, progress and list size and creates the inflater,
 * so it must be called before getView. getView then sizes the background to the row height and
 * uses an image matrix to reveal the right-hand part of the logo. Views passed back as convertView
 * are reused.
 */
package com.renvato.app.adapter;

import android.content.Context;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.app.graphics.ImageManager;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Util;
import com.renvato.app.widget.OverviewBackgroundView;

import se.evrato.adapter.SupportArrayAdapter;
import se.evrato.util.LogUtil;

public class OverviewAdapter extends SupportArrayAdapter<Event> {

    private LayoutInflater mInflater;
    private ImageManager mImageManager;
    private int mItemHeight;

    private int mParentHeight;

    private int mParentWidth;

    private float mProgress = 0;


    public OverviewAdapter( Context context ) {
        super( context, 0 );
        mImageManager = Manager.getImageManager();
    }

    public void setDimensionsAndProgress( int itemHeight, float progress, int listviewWidth, int listviewHeight ) {
        mItemHeight = itemHeight;
        mProgress = progress;

        mParentWidth = listviewWidth;
        mParentHeight = listviewHeight;

        mInflater = LayoutInflater.from( getContext() );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View view = convertView;


        if ( view == null ) {
            view = mInflater.inflate( R.layout.list_item_overview, null );
            Util.fixLayoutDirection( view );
        }

        TextView tv = (TextView) view.findViewById( R.id.txt_title );
        OverviewBackgroundView bg = (OverviewBackgroundView) view.findViewById( R.id.img_bg );
        ImageView logo = (ImageView) view.findViewById( R.id.img_logo );

        ViewGroup.LayoutParams bglp = bg.getLayoutParams();
        ViewGroup.LayoutParams logolp = logo.getLayoutParams();

        // Inflated views may lack layout params; defaults are created so the heights can be
        // assigned below.
        if ( bglp == null ) {
            bglp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0 );
            bg.setLayoutParams( bglp );
        }
        if ( logolp == null ) {
            logolp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0 );
            logo.setLayoutParams( logolp );
        }

        bglp.height = mItemHeight;
        bg.setImages( mImageManager.get( position ), null );
        bg.setParentDimensions( mParentWidth, mParentHeight );

        bg.setProgress( mProgress );

        // The logo reveal starts once progress passes 0.25: progress of 0.25 or less gives 0,
        // 0.625 gives 0.5, and 1 gives 1.
        final float scaleProgress = Math.max( 0, mProgress - .25f ) / .75f;

        logolp.height = mItemHeight;
        logolp.width = (int) ( logo.getDrawable().getIntrinsicWidth() * scaleProgress );

        Matrix scaleMatrix = null;
        if ( scaleMatrix == null ) {
            scaleMatrix = new Matrix();
        }
        // Scales the logo to the row height, then shifts it left by its scaled width minus the
        // visible width so its right edge meets the view's right edge. Example: a 200x100 logo in
        // a 50 px row scales by 0.5 to 100 px wide; at scaleProgress 0.2 the view is 40 px wide
        // and the shift is -60, showing the right 40 px.
        float scale = (float) logolp.height / (float) logo.getDrawable().getIntrinsicHeight();
        scaleMatrix.postScale( scale, scale );

        scaleMatrix.postTranslate( -( ( ( logo.getDrawable().getIntrinsicWidth() * scale ) ) - logolp.width ), 0f );
        logo.setImageMatrix( scaleMatrix );

        Event e = getItem( position );

        tv.setText( "" );

        return view;
    }

    /**
     * Logs the current row height on every data refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        LogUtil.d( "OverViewAdapter",
                "notifyDatasetchanged, height: " + mItemHeight );
        super.notifyDataSetChanged();
    }
}
