/*
 * A Story that also carries a video position timestamp, kept in seconds as received and returned
 * in milliseconds. Parceling writes the Story fields first through the superclass and then appends
 * the raw seconds value, so the Parcel constructor must read them back in that same order.
 */
package com.renvato.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

public class LiveStory extends Story implements Parcelable {
    private static final long serialVersionUID = 2693710780140401456L;
    public static final Parcelable.Creator<LiveStory> CREATOR = new Parcelable.Creator<LiveStory>() {
        public LiveStory createFromParcel(Parcel source) {
            return new LiveStory(source);
        }

        public LiveStory[] newArray(int size) {
            return new LiveStory[size];
        }
    };
    /**
     * Stored in seconds; when never set it stays 0, which getVideoPositionTimestamp also reports
     * as 0.
     */
    private long mVideoPositionTimestamp = 0;

    public LiveStory() {
    }

    public LiveStory(Parcel in) {
        super(in);

        setVideoPositionTimestamp(in.readLong());
    }

    @JsonSetter("video_position_timestamp")
    public void setVideoPositionTimestamp(long epochInSeconds) {
        mVideoPositionTimestamp = epochInSeconds;
    }

    @JsonProperty("video_position_timestamp")
    public long getVideoPositionTimestamp() {
        // Converts seconds to milliseconds; for example 1500 becomes 1500000.
        return (mVideoPositionTimestamp * 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(mVideoPositionTimestamp);
    }
}
