/*
 * A generic PagerAdapter that holds a list of items and has subclasses build each page in getView.
 * It can optionally reuse page views that the pager has destroyed. instantiateItem takes a queued
 * view if there is one, passes it to getView as convertView, and adds the result at index 0 of the
 * container. destroyItem queues the removed view when recycling is on. Every mutator changes the
 * backing list and then calls notifyDataSetChanged. State saving does nothing.
 */
package com.renvato.app.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.SmoothVerticalViewPager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class ViewPagerAdapter<T> extends PagerAdapter {

    private List<T> mObjects;
    private LayoutInflater mInflater;
    
    // inflated, cached view(s)
    private Queue<View> mRecycler = new LinkedList<View>();
    /**
     * Off by default, so destroyed pages are simply dropped.
     */
    private boolean mRecyclingEnabled = false;

    public ViewPagerAdapter(Context context) {
        init(context, new ArrayList<T>());
    }
    
    /**
     * Keeps the caller's list itself, so the caller's later changes show up here, and the
     * adapter's changes show up in the caller's list.
     */
    public ViewPagerAdapter(Context context, List<T> objects) {
        init(context, objects);
    }

    public ViewPagerAdapter(Context context, T[] objects) {
        // Arrays.asList gives a fixed-size list backed by the array, so add, addAll, setData,
        // remove and clear throw UnsupportedOperationException on an adapter built this way.
        init(context, Arrays.asList(objects));
    }
    
    private void init(Context context, List<T> objects) {
        mObjects = objects;
        mInflater = LayoutInflater.from(context);
    }
    
    public void setRecyclingEnabled(boolean recyclingEnabled) {
        mRecyclingEnabled = recyclingEnabled;
        // Turning recycling off also drops any views already queued.
        if (!recyclingEnabled) {
            mRecycler.clear();
        }
    }
    
    @Override
    public Object instantiateItem(View collection, int position) {
        // poll returns null when the queue is empty, so getView must be able to inflate a new view
        // when convertView is null.
        View view = mRecycler.poll();        
        view = getView(position, view);

        // Any container that is not a ViewPager is cast to SmoothVerticalViewPager, so any other
        // container type throws ClassCastException.
        if (collection instanceof ViewPager) {
            ((ViewPager) collection).addView(view, 0, view.getLayoutParams());
        } else {
            ((SmoothVerticalViewPager) collection).addView(view, 0, view.getLayoutParams());
        }
        return view;
    }
    
    @Override
    public void startUpdate(View container) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the view itself, matching what instantiateItem returns.
        return view == (View) object;
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
        
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public abstract View getView(int position, View convertView);

    protected View inflate(int resource) {
        // Inflating with no parent means the root's layout_ attributes are not turned into
        // LayoutParams.
        return mInflater.inflate(resource, null);
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    public void setData(T[] objects) {
        // Replacing the data notifies twice: once in clear and once in addAll.
        clear();
        addAll(objects);
    }

    public void setData(List<T> objects) {
        clear();
        addAll(objects);
    }

    public void add(T object) {
        mObjects.add(object);
        notifyDataSetChanged();
    }

    public void addAll(T[] objects) {
        for (T object : objects) {
            mObjects.add(object);
        }

        notifyDataSetChanged();
    }

    public void addAll(List<T> objects) {
        for (T object : objects) {
            mObjects.add(object);
        }

        notifyDataSetChanged();
    }

    public void remove(T object) {
        // List.remove drops only the first element equal to the argument.
        mObjects.remove(object);
        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        // cache the view
        if (mRecyclingEnabled) {
            // A queued view may later be handed to getView for any position, so getView must fully
            // rebind it.
            mRecycler.add((View) view);
        }
        
        if (collection instanceof ViewPager) {
            ((ViewPager) collection).removeView((View) view);
        } else {
            ((SmoothVerticalViewPager) collection).removeView((View) view);
        }
    }
}
