/*
 * Shows one event's photos as a collage list, with the event chosen by the "index" argument that
 * newInstance stores and every lookup reads back. onCreateView builds the list, its header and
 * footer, and a centred empty-state label behind it. onActivityCreated then looks up the event,
 * fills an adapter with its photos unless the event is missing or disabled, and applies any
 * pending scroll request. The scroll flags can be set before the view exists, as the parent pager
 * does in getItem, and each is consumed once. Tapping a photo opens the photo viewer with the
 * tapped bitmap and logs the press.
 */
package com.renvato.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.api.model.Photo;
import com.renvato.app.activity.PhotoViewerActivity;
import com.renvato.app.fragment.base.BaseFragment;
import com.renvato.app.logic.Manager;
import com.renvato.app.util.Device;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.Util;
import com.renvato.app.widget.ListViewViewPager;
import com.renvato.app.widget.drawable.PhotosDrawable;

import se.evrato.adapter.SupportArrayAdapter;
import se.evrato.widget.CollageListView;

public class PhotoFragment extends BaseFragment implements ListViewViewPager.ListViewProvider, CollageListView.PhotoClickListener {

    private CollageListView mListView;
    private View            mListHeader;   
    /**
     * Pending scroll requests: at most one is true, because each setter clears the other one, and
     * onActivityCreated resets whichever one it acts on.
     */
    private boolean         mShouldScrollToBottom  = false;
    private boolean         mShouldScrollToTop     = false;
    private View            mEmptyView;
    private boolean         mIsAnimating           = false;

    /**
     * Keeps the index in the fragment arguments rather than a field, so later reads work on an
     * instance the system recreates from its arguments.
     */
    public static PhotoFragment newInstance(int index) {
        PhotoFragment frag = new PhotoFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = new FrameLayout(getActivity()); 
        mListView = (CollageListView) inflater.inflate(R.layout.pageitem_photosfragment, container, false);
        // Pads the top by the title bar height so the first row starts below that height instead
        // of at the top edge of the list.
        mListView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height), 0, 0);

        mListHeader = inflater.inflate(R.layout.list_header_photos, null);

        TextView text = ((TextView)mListHeader.findViewById(R.id.txt_photos_header));
        text.setCompoundDrawables(new PhotosDrawable(2000, 4000, 800, 
                getResources().getDimensionPixelSize(R.dimen.photos_drawable_circle_radius), 
                getResources().getDimensionPixelSize(R.dimen.photos_drawable_circle_stroke_width), 
                getActivity()),null, null, null);

        mListView.addHeaderView(mListHeader, null, false);
        mListView.addFooterView(inflater.inflate(R.layout.list_footer_arrow, null), null, false);
        mListView.setClickable(true);
        mListView.setDrawSelectorOnTop(false);
        mListView.setOnPhotoClickListener(this);
        mListView.setIndex(getArguments().getInt("index"));

        // Inflated against the frame to get its layout params but not attached here; it is added
        // to the frame further down with explicit params.
        mEmptyView = inflater.inflate(R.layout.list_item_photo_empty, view, false);

        // For a disabled event the label text becomes the tba string; a missing event keeps the
        // layout's own text.
        Event e = Manager.getEventsManager().getEventByIndex(getArguments().getInt("index", 0));
        if (null != e) {
            if (e.isDisabled()) {
                ((TextView) mEmptyView).setText(R.string.tba);
            }
        }

        // The empty view is added first so the full-size list, added second, draws above it.
        view.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int index = getArguments().getInt("index", 0);

        Event event = Manager.getEventsManager().getEventByIndex(index);

        // Resource id 0 is passed, so the adapter is only a holder for the photos and the collage
        // list does the drawing.
        SupportArrayAdapter<Photo> adapter = new SupportArrayAdapter<Photo>(getActivity(), 0);

        /* The maximum width in pixels for any of the images in the list. */
        mListView.setMaxImageWidth(Math.round(Device.getDevice().getScreenWidth() * 0.4f));

        // The empty view stays visible for a missing event, for disabled events, even ones that
        // have photos, and for events with no photos.
        mEmptyView.setVisibility((event != null && !event.isDisabled() && !event.getPhotos().isEmpty()) ? View.GONE : View.VISIBLE);

        // A disabled event keeps an empty adapter even when it has photos, matching the empty-view
        // rule above.
        if(event != null && !event.isDisabled()) {
            adapter.addAll(event.getPhotos());
        }

        mListView.setAdapter(adapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        // The scroll flags are consumed here because the list only now has an adapter to scroll
        // through.
        if(mShouldScrollToBottom) {
            mShouldScrollToBottom = false;
            Util.scrollListView(mListView, false);
        }

        if(mShouldScrollToTop) {
            mShouldScrollToTop = false;
            Util.scrollListView(mListView, true);
        }
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    /**
     * The latest request wins: setShouldScrollToTop(true) after this leaves only the top flag set,
     * and passing false clears both flags.
     */
    public void setShouldScrollToBottom(boolean scroll) {
        mShouldScrollToTop = false;
        mShouldScrollToBottom = scroll;
    }

    public void setShouldScrollToTop(boolean scroll) {
        mShouldScrollToBottom = false;
        mShouldScrollToTop = scroll;
    }

    public void setArrowRotation(int rotation) {
        mListView.setArrowRotation(rotation);
    }

    public void setArrowEnabled(boolean enabled) {
        mListView.setArrowEnabled(enabled);
    }

    /**
     * Refreshes the collage rows from the adapter; this and the arrow setters need onCreateView to
     * have run, since mListView is null before then.
     */
    public void update() {
        mListView.internalNotifyDataSetChanged();
    }

    /**
     * Sends the event index, the bitmap (possibly null), the animation id and the photo position,
     * then replaces the default transition with the contract_in_fast and keep_state animations.
     */
    private void startPhotoActivity(int position, int animationId, Bitmap bitmap) {
        Intent i = new Intent(getActivity(), PhotoViewerActivity.class);
        i.putExtra("index",  getArguments().getInt("index", 0));
        i.putExtra("bitmap", bitmap);
        i.putExtra("animation_id", animationId);
        i.putExtra(PhotoViewerActivity.EXTRA_PHOTO_INDEX, position);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.contract_in_fast, R.anim.keep_state);
    }

    /**
     * Expects the tapped view to be an ImageView whose drawable, when present, is a
     * BitmapDrawable; the animation id passed is always -1, and the press is logged only when the
     * event still exists.
     */
    @Override
    public void onClick(View view, Photo photo, int position) {
        if(!mIsAnimating) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (null != drawable) {
                startPhotoActivity(position, -1, ((BitmapDrawable) drawable).getBitmap());
            } else {
                startPhotoActivity(position, -1, null);
            }

            Event event = Manager.getEventsManager().getEventByIndex(getArguments().getInt("index", 0));
            if (null != event) {
                FlurryHelper.logEvent("Did press photo", new String[]{"Event", event.getTitle()});
            }
        }
    }

}
