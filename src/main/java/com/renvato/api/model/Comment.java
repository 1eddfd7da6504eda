/*
 * Holds one event comment, filled by Jackson through the annotated setters and sent between
 * components as a Parcel. The Parcel constructor reads the fields in the order writeToParcel
 * writes them (id, event id, author, text, image, timestamp), so a new field must go in the same
 * place in both.
 */
package com.renvato.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * A comment on an event. Like LiveStory, its video player timestamp is kept in seconds and exposed
 * in milliseconds.
 */
public class Comment implements Parcelable {
    /**
     * Rebuilds comments from a Parcel; Event passes it to createTypedArrayList to restore its
     * posts list.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    private int mId;
    private int mEventId;
    private String mAuthor;
    private String mText;
    private String mImage;
    private long mTimestamp;

    /**
     * Jackson builds the object with this no-argument constructor and then calls the annotated
     * setters.
     */
    public Comment() {
    }

    /**
     * The timestamp comes back as raw seconds through setTimestamp, so getTimestamp multiplies by
     * 1000 only once, as it did before parcelling.
     */
    public Comment(Parcel in) {
        setId(in.readInt());
        setEventId(in.readInt());
        setAuthor(in.readString());
        setText(in.readString());
        setImage(in.readString());
        setTimestamp(in.readLong());
    }

    @JsonSetter("comment_id")
    public void setId(int id) {
        mId = id;
    }

    @JsonProperty("comment_id")
    public int getId() {
        return mId;
    }

    @JsonSetter("event_id")
    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    @JsonProperty("event_id")
    public int getEventId() {
        return mEventId;
    }

    @JsonSetter("user_name")
    public void setAuthor(String author) {
        mAuthor = author;
    }

    @JsonProperty("user_name")
    public String getAuthor() {
        return mAuthor;
    }

    @JsonSetter("text")
    public void setText(String text) {
        mText = text;
    }

    @JsonProperty("text")
    public String getText() {
        return mText;
    }

    @JsonSetter("image")
    public void setImage(String image) {
        mImage = image;
    }

    @JsonProperty("image")
    public String getImage() {
        return mImage;
    }

    @JsonSetter("video_player_timestamp")
    public void setTimestamp(long seconds) {
        mTimestamp = seconds;
    }

    @JsonProperty("video_player_timestamp")
    public long getTimestamp() {
        // The multiplication is done in long, so a value of 90 seconds returns 90000 milliseconds
        // with no int overflow.
        return mTimestamp * 1000;
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mEventId);
        dest.writeString(mAuthor);
        dest.writeString(mText);
        dest.writeString(mImage);
        // Raw seconds, as setTimestamp expects.
        dest.writeLong(mTimestamp);
    }
}
