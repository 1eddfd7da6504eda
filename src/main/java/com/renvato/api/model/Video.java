/*
 * Describes a story's video: id, subtype, length, title, publish text, thumbnail, sponsor flag and
 * a map of video URLs keyed by string. Jackson fills it through the annotated setters, and
 * video_urls is routed through JacksonVideoUrlsDeserializer so that an empty JSON array is
 * accepted as an empty map. Parceling writes the scalar fields in a fixed order, followed by the
 * URL count and the key-value pairs, and the Parcel constructor reads them back in the same order.
 * isLocalBrightcoveVideo combines the subtype, the id and the URL map to classify the video.
 */
package com.renvato.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.renvato.app.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Video implements Parcelable {
    private static final long serialVersionUID = 6576349939051803871L;
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    private String mVideoId;
    private String mVideoSubtype;
    private long mLength;
    private String mTitle;
    private String mPublished;
    private String mThumbnail;
    private boolean mSponsor;
    /**
     * Starts as an empty immutable map, so isLocalBrightcoveVideo and writeToParcel can call
     * isEmpty and size before any URLs are set.
     */
    private Map<String, String> mVideoUrls = Collections.emptyMap();

    private int mEventId;

    public Video() {
    }

    public Video(Parcel in) {
        setVideoId(in.readString());
        setVideoSubtype(in.readString());
        setLength(in.readLong());
        setTitle(in.readString());
        // Thumbnail is read before published because writeToParcel writes them in that order;
        // swapping either side would mix up the two strings.
        setThumbnail(in.readString());
        setPublished(in.readString());
        setSponsor(in.readByte() == 1 ? true : false);
        int size = in.readInt();
        // A count of 0 keeps the empty default map instead of allocating a HashMap.
        if (size > 0) {
            mVideoUrls = new HashMap<String, String>();
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so the first string read is the key and
                // the second is the value, which matches writeToParcel.
                mVideoUrls.put(in.readString(), in.readString());
            }
        }
    }

    @JsonSetter("video_id")
    public void setVideoId(String videoId) {
        mVideoId = videoId;
    }

    @JsonProperty("video_id")
    public String getVideoId() {
        return mVideoId;
    }

    @JsonSetter("video_subtype")
    public void setVideoSubtype(String videoSubtype) {
        mVideoSubtype = videoSubtype;
    }

    @JsonProperty("video_subtype")
    public String getVideoSubtype() {
        return mVideoSubtype;
    }

    @JsonSetter("length")
    public void setLength(long length) {
        mLength = length;
    }

    @JsonProperty("length")
    public long getLength() {
        return mLength;
    }

    @JsonSetter("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonSetter("published")
    public void setPublished(String published) {
        mPublished = published;
    }

    @JsonProperty("published")
    public String getPublished() {
        return mPublished;
    }

    @JsonSetter("thumbnail")
    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    @JsonProperty("thumbnail")
    public String getThumbnail() {
        return mThumbnail;
    }

    @JsonSetter("sponsor")
    public void setSponsor(boolean sponsor) {
        mSponsor = sponsor;
    }

    @JsonProperty("sponsor")
    public boolean getSponsor() {
        return mSponsor;
    }

    @JsonSetter("video_urls")
    @JsonDeserialize(using = JacksonVideoUrlsDeserializer.class)
    public void setVideoUrls(Map<String, String> urls) {
        mVideoUrls = urls;
    }

    @JsonProperty("video_urls")
    public Map<String, String> getVideoUrls() {
        return mVideoUrls;
    }

    /**
     * @return true for a Brightcove video with a numeric id and no video urls, false otherwise
     */
    public boolean isLocalBrightcoveVideo() {
        // All three conditions must hold. For example, subtype brightcove with id 12345 and no
        // URLs gives true, while the same with any URL entry, or with a non-integer id, gives
        // false. Comparing from the literal side also tolerates a null subtype.
        return mVideoUrls.isEmpty() && "brightcove".equals(mVideoSubtype) && Util.isInteger(mVideoId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVideoId);
        dest.writeString(mVideoSubtype);
        dest.writeLong(mLength);
        dest.writeString(mTitle);
        dest.writeString(mThumbnail);
        dest.writeString(mPublished);
        dest.writeByte((byte) (mSponsor ? 1 : 0));

        // The count is written first so the reader knows how many key-value pairs follow.
        int size = mVideoUrls.size();
        dest.writeInt(size);
        if (mVideoUrls.size() > 0) {
            for (Map.Entry<String, String> entry : mVideoUrls.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    public static class JacksonVideoUrlsDeserializer extends StdDeserializer<StringHashMap> {
        private static final long serialVersionUID = 5587832513497659054L;

        public JacksonVideoUrlsDeserializer() {
            super(HashMap.class);
        }

        @Override
        public StringHashMap deserialize(JsonParser jp, DeserializationContext context) throws IOException,
                JsonProcessingException {
            JsonToken curr = jp.getCurrentToken();
            // When the value opens an array and the next token closes it, as in [], an empty map
            // is returned; the nextToken call consumes the closing bracket, so the parser ends up
            // past the value.
            if (curr == JsonToken.START_ARRAY && jp.nextToken() == JsonToken.END_ARRAY) {
                return new StringHashMap();
            }
            // Read through the context, which binds the nested map without the root unwrapping
            // that a mapper configured for it would apply to a top-level read.
            return context.readValue(jp, StringHashMap.class);
        }
    }

    /**
     * A concrete subclass lets readValue bind String keys and values without a TypeReference,
     * since generic types are erased at runtime.
     */
    public static class StringHashMap extends HashMap<String, String> {
        private static final long serialVersionUID = -639324926726286442L;
    }
}
