/*
 * Array adapter of photos that only prepares a layout inflater and an image holder type, defining
 * no getView of its own.
 */
package com.renvato.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.renvato.api.model.Photo;

import se.evrato.adapter.SupportArrayAdapter;

public class PhotoAdapter extends SupportArrayAdapter<Photo> {

    private LayoutInflater mInflater;

    public PhotoAdapter( Context context ) {
        super( context, 0 );
        mInflater = LayoutInflater.from( context );
    }


    class Holder {
        ImageView iv;
    }


}
