/*
 * Holds one photo, filled by Jackson through its annotated setters and carried across components
 * in a Parcel. The Parcel constructor reads the url and then the title, the order writeToParcel
 * writes them, so any new field must be added at the same place in both methods.
 */
package com.renvato.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * One photo of an event: its image url and title.
 */
public class Photo implements Parcelable {
    /**
     * Event passes this to createTypedArrayList to rebuild its photos list from a Parcel.
     */
    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    private String mUrl;
    private String mTitle;

    public Photo() {
    }

    public Photo(Parcel in) {
        setUrl(in.readString());
        setTitle(in.readString());
    }

    @JsonSetter("url")
    public void setUrl(String url) {
        mUrl = url;
    }

    @JsonProperty("url")
    public String getUrl() {
        return mUrl;
    }

    @JsonSetter("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mTitle);
    }
}
