/*
 * Binds Video items into recycled list rows, each showing an uppercased title and a preview image.
 * Each row caches its child views in a Holder stored as the row's tag. Brightcove-hosted videos
 * first ask BrightcoveApi for a thumbnail URL and then load it through the shared image loader.
 * Other videos load their thumbnail URL directly. Taps on the preview are forwarded to an optional
 * OnVideoClickListener.
 */
package com.renvato.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.brightcove.BrightcoveApi;
import com.renvato.api.model.Video;
import com.renvato.app.constants.Section;
import com.renvato.app.util.Util;
import com.renvato.app.util.Version;

import java.lang.ref.WeakReference;
import java.util.Locale;

import se.evrato.adapter.SupportArrayAdapter;
import se.evrato.util.NewImageLoader;

public class VideoAdapter extends SupportArrayAdapter<Video> implements View.OnClickListener {

    public interface OnVideoClickListener {
        public void onVideoClick(View view);
    }

    private LayoutInflater mInflater;
    private NewImageLoader.Loader mLoader;
    private OnVideoClickListener mOnVideoClickListener;
    /**
     * Checked together with the VIDEOS section ordinal in Version.isValidPosition; when that check
     * fails, rows get no preview image at all.
     */
    private int mIndex;

    class Holder {
        TextView title;
        TextView time;
        ImageView videoPreview;
    }

    public VideoAdapter(Context context, int index) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);

        // A single loader set up with cache() and persist() serves every row and also the
        // Brightcove callbacks.
        mLoader = new NewImageLoader.Loader()
        .cache()
        .persist();
        
        mIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder viewHolder;
        if (convertView == null) {
            viewHolder = new Holder();

            convertView = mInflater.inflate(R.layout.list_item_video, null);
            Util.fixLayoutDirection(convertView);

            ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            viewHolder.title = (TextView) convertView.findViewById(R.id.txt_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.txt_time);
            viewHolder.videoPreview = (ImageView) convertView.findViewById(R.id.img_video_preview_large);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag();
        }

        Video video = getItem(position);

        // The adapter itself is the click handler, and onClick reacts only to the preview view's
        // id.
        viewHolder.videoPreview.setOnClickListener(this);
        // Clears the bitmap and the request tag left from a recycled row, so neither the old
        // thumbnail nor a late answer for it shows while the new one loads.
        viewHolder.videoPreview.setImageBitmap(null);
        viewHolder.videoPreview.setTag(null);
        
        if (!Version.getVersion().isValidPosition(Section.VIDEOS.ordinal(), mIndex)) {
            viewHolder.videoPreview.setImageDrawable(null);
        } else if (video.isLocalBrightcoveVideo()) {
            // The video id must be a decimal number here, because Long.parseLong throws
            // NumberFormatException otherwise.
            long id = Long.parseLong(video.getVideoId());
            // The listener's constructor tags the preview with this id, so a late response can be
            // matched against the row's current request.
            BrightcoveApi.getInstance().getThumbnailUrlById(id, new ThumbnailResponseListener(id, viewHolder.videoPreview));
        } else {
            mLoader
            .setImageViewAndUrl(viewHolder.videoPreview, video.getThumbnail())
            .load();
        }

        // A null title shows as empty text. Locale.ENGLISH keeps the uppercasing the same whatever
        // the device locale is.
        viewHolder.title.setText(video.getTitle() == null ? "" : video.getTitle().toUpperCase(Locale.ENGLISH));
        // The time field is hidden on every row.
        viewHolder.time.setVisibility(View.GONE);

        convertView.setFocusable(false);

        return convertView;
    }

    public void setOnVideoClickListener(OnVideoClickListener listener) {
        mOnVideoClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_video_preview_large:
            if (mOnVideoClickListener != null) {
                mOnVideoClickListener.onVideoClick(v);
            }
            break;
        }
    }
    
    /**
     * 
     * Fetch thumbnail
     *
     */
    private class ThumbnailResponseListener implements BrightcoveApi.ThumbnailUrlResponseListener {

        private WeakReference<ImageView> ivRef;
        private long id;
        
        /**
         * The tag on the image view records which request it expects. A later bind of the recycled
         * row clears or overwrites it.
         */
        public ThumbnailResponseListener(long id, ImageView iv) {
            iv.setTag(id);
            this.id = id;
            
            // Held weakly so that a pending request does not keep a discarded row's view alive.
            ivRef = new WeakReference<ImageView>(iv);
        }

        @Override
        public void onResponse(String url) {
            ImageView iv = ivRef.get();
            
            // Loads only if the view still waits for this id. For example, a row bound to id 42
            // and then recycled for id 7 has tag 7, so the answer for 42 is dropped. A row
            // recycled for a non-Brightcove video has tag null, so that answer is dropped too.
            if (iv != null && iv.getTag() instanceof Long && ((Long) iv.getTag()) == id) {
                mLoader
                .setImageViewAndUrl(iv, url)
                .load();
            }
        }

        @Override
        public void onError() {
            
        }
    }
}
