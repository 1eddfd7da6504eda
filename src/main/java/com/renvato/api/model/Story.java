/*
 * Models a story with text, creation time, image URLs, an external link and an optional video,
 * filled either by Jackson through the annotated setters or from a Parcel. Incoming image URLs
 * pass through Util.encodeUrl whether they arrive as one string or as a list. getType derives the
 * kind of story from whether a video or images are present, and caches it. writeToParcel and the
 * Parcel constructor must keep the same field order, and LiveStory appends its own field after
 * these.
 */
package com.renvato.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.renvato.app.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Story implements Parcelable {
    private static final long serialVersionUID = 6319863160061777449L;
    public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
        public Story createFromParcel(Parcel source) {
            return new Story(source);
        }

        public Story[] newArray(int size) {
            return new Story[size];
        }
    };

    /**
     * Each constant carries an int code; fromInt looks the code up in a SparseArray filled once
     * when the enum loads, and returns null for a code with no constant, such as 3.
     */
    public static enum Type {
        TEXT(0), TEXT_IMAGE(1), TEXT_VIDEO(2);

        private int type;

        Type(int type) {
            this.type = type;
        }

        private int getTypeInt() {
            return type;
        }

        private static final SparseArray<Type> intToType = new SparseArray<Type>();

        static {
            for (Type type : values()) {
                intToType.put(type.getTypeInt(), type);
            }
        }

        public static Type fromInt(int i) {
            return intToType.get(i);
        }
    }

    private String mDescription;
    private String mTitle;
    private Date mCreatedAt;
    /**
     * Starts as an empty list, so getImages and getType work without a null check when no images
     * were set.
     */
    private List<String> mImages = Collections.emptyList();
    private String mExternalLink;
    private int mId;
    private Video mVideo;
    private boolean mSponsor;
    /**
     * No setter or parcel read fills this; getType computes it and caches it here.
     */
    private Type mType;

    public Story() {
    }

    public Story(Parcel in) {
        setDescription(in.readString());
        setTitle(in.readString());
        // The parcel holds seconds, so setCreatedAt turns the value back into milliseconds; a
        // stored 0 yields a Date at the epoch rather than null.
        setCreatedAt(in.readLong());
        setImages(in.readArrayList(String.class.getClassLoader()));
        setExternalLink(in.readString());
        setId(in.readInt());
        setVideo(in.<Video> readParcelable(Video.class.getClassLoader()));
    }

    @JsonSetter("story_id")
    public void setId(int id) {
        mId = id;
    }

    @JsonProperty("story_id")
    public int getId() {
        return mId;
    }

    @JsonSetter("description")
    public void setDescription(String description) {
        mDescription = description;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonSetter("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonSetter("created_at")
    public void setCreatedAt(long createdAtEpoch) {
        // The incoming value is in seconds since the epoch; multiplying it by 1000 as a long gives
        // the milliseconds Date needs, so 1400000000 becomes 1400000000000.
        mCreatedAt = new Date(createdAtEpoch * 1000l);
    }

    @JsonProperty("created_at")
    public long getCreatedAtTimeStamp() {
        // Returns milliseconds, or 0 when no creation time was set.
        return mCreatedAt == null ? 0 : mCreatedAt.getTime();
    }

    /**
     * @return Date representing story's creation timestamp
     */
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    @SuppressWarnings("unchecked")
    @JsonSetter("images")
    public void setImages(Object images) {
        // A single string becomes a one-element list, and a list is encoded in place element by
        // element; any other value, including null, leaves the current list unchanged.
        if (images instanceof String) {
            mImages = Collections.singletonList(Util.encodeUrl((String) images));
        } else if (images instanceof List) {
            mImages = (List<String>) images;
            // encode each image url
            for (int i = 0; i < mImages.size(); i++) {
                mImages.set(i, Util.encodeUrl(mImages.get(i)));
            }
        }

    }

    @JsonProperty("images")
    public List<String> getImages() {
        return mImages;
    }

    @JsonSetter("external_link")
    public void setExternalLink(String externalLink) {
        mExternalLink = externalLink;
    }

    @JsonProperty("external_link")
    public String getExternalLink() {
        return mExternalLink;
    }

    @JsonSetter("videos")
    public void setVideo(Video video) {
        mVideo = video;
    }

    @JsonProperty("videos")
    public Video getVideo() {
        return mVideo;
    }

    @JsonSetter("sponsor")
    public void setSponsor(boolean sponsor) {
        mSponsor = sponsor;
    }

    @JsonProperty("sponsor")
    public boolean isSponsored() {
        return mSponsor;
    }

    /**
     * @return <code>Type</code>
     */
    public Type getType() {
        // The first call decides the type and stores it, so later changes to the video or images
        // do not change the result; a video takes precedence over images, so a story with both is
        // TEXT_VIDEO.
        if (mType == null) {
            if (mVideo != null) {
                mType = Type.TEXT_VIDEO;
            } else if (mImages != null && !mImages.isEmpty()) {
                mType = Type.TEXT_IMAGE;
            } else {
                mType = Type.TEXT;
            }
        }
        return mType;
    }

    /**
     * @return url representing first image in mImages, null if not available
     */
    public String getImageUrl() {
        return mImages != null && !mImages.isEmpty() ? mImages.get(0) : null;
    }

    /**
     * @return true if external link exists, false otherwise
     */
    public boolean hasExternalLink() {
        return !TextUtils.isEmpty(getExternalLink());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDescription);
        dest.writeString(mTitle);
        // written in seconds, as setCreatedAt expects
        dest.writeLong(mCreatedAt != null ? mCreatedAt.getTime() / 1000l : 0);
        dest.writeList(mImages);
        dest.writeString(mExternalLink);
        dest.writeInt(mId);
        // The Video is written as a nested Parcelable, which the constructor reads back with
        // Video's class loader.
        dest.writeParcelable(mVideo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

}
