/*
 * Holds one event as Jackson parses it and as a Parcel carries it between components, along with
 * its nested videos, photos, stories, live stories and comments. The three dates are stored as the
 * raw seconds the server sends, and every Date getter converts them again on each call. isLive,
 * isLiveIn and getState compare those dates with ServerClock rather than the device clock. The
 * image getters do not return the stored background, foreground and logo urls as they are: they
 * pass them to ImageUtil with sizes taken from Device.
 */
package com.renvato.api.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.renvato.app.util.Device;
import com.renvato.app.util.ImageUtil;
import com.renvato.app.util.ServerClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.evrato.communicator.response.BasicResponse;

/**
 * An event with its broadcast dates, images and content. Dates arrive in epoch seconds and are
 * exposed as Dates; the state is worked out from them on the server clock at each call. Events are
 * equal when their ids are, so a parcelled copy is found in the events list.
 */
public class Event extends BasicResponse implements Parcelable {
    private static final long serialVersionUID = -2464291378427315617L;
    /**
     * Rebuilds events through Event(Parcel), which reads the fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Before the TV broadcast, during it with or without a video stream, between its end and the
     * on-demand date, and on demand with or without a video.
     */
    public static enum State {
        /**
         * The constants follow the event's timeline. getState walks the dates in that same order
         * to pick one.
         */
        BEFORE_DVB, DVB_WITH_VIDEO, DVB_NO_VIDEO, BETWEEN_DVB_AND_VOD, VOD_WITH_VIDEO, VOD_NO_VIDEO
    }

    private int mEventId;
    private String mTitle;
    private String mDescription;
    private long mLiveDate;
    private long mLiveEndDate;
    private long mVodDate;
    private boolean mDisabled;
    private String mBg;
    private String mFg;
    private String mLogo;
    private String mPromoArt;
    private int mOverlayColor;
    private Video mBroadcastVideo;
    /**
     * Each list starts empty, so its getter returns an empty list until a setter or the Parcel
     * constructor replaces it.
     */
    private List<Video> mVideos = new ArrayList<Video>();
    private List<Photo> mPhotos = new ArrayList<Photo>();
    private List<Story> mStories = new ArrayList<Story>();
    private List<LiveStory> mLiveStories = new ArrayList<LiveStory>();
    private List<Comment> mPosts = new ArrayList<Comment>();

    /**
     * Jackson uses this no-argument constructor before it calls the annotated setters.
     */
    public Event() {
    }

    /**
     * Reads must follow writeToParcel's order.
     */
    public Event(Parcel in) {
        setEventId(in.readInt());
        setTitle(in.readString());
        setDescription(in.readString());
        setLiveDate(in.readLong());
        setLiveEndDate(in.readLong());
        setVodDate(in.readLong());
        setDisabled(in.readByte() == 1);
        setBg(in.readString());
        setFg(in.readString());
        setLogo(in.readString());
        setPromoArt(in.readString());
        // Assigned directly because setOverlayColor parses a String, while the parcel holds the
        // colour int that was already parsed.
        mOverlayColor = in.readInt();
        // A broadcast video that was null when written comes back null, so getState still reports
        // the NO_VIDEO states after parcelling.
        setBroadcastVideo(in.<Video> readParcelable(Video.class.getClassLoader()));
        setVideos(in.createTypedArrayList(Video.CREATOR));
        setPhotos(in.createTypedArrayList(Photo.CREATOR));
        setStories(in.createTypedArrayList(Story.CREATOR));
        setLiveStories(in.createTypedArrayList(LiveStory.CREATOR));
        setPosts(in.createTypedArrayList(Comment.CREATOR));
    }

    @JsonSetter("event_id")
    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    @JsonProperty("event_id")
    public int getEventId() {
        return mEventId;
    }

    @JsonSetter("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    public String getTitleUpperCase() {
        // Locale.ENGLISH makes the upper-casing the same on every device locale. A null title
        // gives an empty string instead of a null.
        return mTitle == null ? "" : mTitle.toUpperCase(Locale.ENGLISH);
    }

    @JsonSetter("description")
    public void setDescription(String description) {
        mDescription = description;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonSetter("live_date")
    public void setLiveDate(long epochInSeconds) {
        mLiveDate = epochInSeconds;
    }

    public Date getLiveDate() {
        // mLiveDate is a long and 1000l is a long literal, so the product does not overflow. For
        // example, 60 seconds gives a Date 60000 milliseconds after the epoch.
        return new Date(mLiveDate * 1000l);
    }

    @JsonSetter("live_end_date")
    public void setLiveEndDate(long epochInSeconds) {
        mLiveEndDate = epochInSeconds;
    }

    public Date getLiveEndDate() {
        return new Date(mLiveEndDate * 1000l);
    }

    @JsonSetter("vod_date")
    public void setVodDate(long epochInSeconds) {
        mVodDate = epochInSeconds;
    }

    public Date getVodDate() {
        return new Date(mVodDate * 1000l);
    }

    /**
     * A disabled event is announced but not yet published.
     */
    @JsonSetter("disabled")
    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    @JsonProperty("disabled")
    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * @return true from the live date until the live end date on the server clock
     */
    public boolean isLive() {
        long now = ServerClock.currentTimeMillis();
        // The window includes its start and excludes its end. With a live date of 100 s and an end
        // of 200 s, 199999 ms is live and 200000 ms is not.
        return now >= getLiveDate().getTime() && now < getLiveEndDate().getTime();
    }

    /**
     * @return true when the live date is still ahead, at most millis away on the server clock
     */
    public boolean isLiveIn(int millis) {
        // The result is positive only while the live date is still ahead.
        long untilLive = getLiveDate().getTime() - ServerClock.currentTimeMillis();
        // With millis 60000, a live date 30 s ahead gives 30000 and returns true. A live date 90 s
        // ahead returns false, and so does a live date that has already passed.
        return untilLive > 0 && untilLive <= millis;
    }

    public State getState() {
        // The clock is read once, so every comparison below uses the same instant.
        long now = ServerClock.currentTimeMillis();
        boolean hasVideo = mBroadcastVideo != null;
        // The first boundary that now has not yet reached decides the state. If the vod date falls
        // on or before the live end date, BETWEEN_DVB_AND_VOD is never returned.
        if (now < getLiveDate().getTime()) {
            return State.BEFORE_DVB;
        } else if (now < getLiveEndDate().getTime()) {
            return hasVideo ? State.DVB_WITH_VIDEO : State.DVB_NO_VIDEO;
        } else if (now < getVodDate().getTime()) {
            return State.BETWEEN_DVB_AND_VOD;
        }
        // This is reached at or after the vod date. The choice depends only on the broadcast
        // video, never on the videos list.
        return hasVideo ? State.VOD_WITH_VIDEO : State.VOD_NO_VIDEO;
    }

    @JsonSetter("bg")
    public void setBg(String bg) {
        mBg = bg;
    }

    /**
     * @return the background url sized to the screen height, null when the event has none
     */
    public String getBgFormatted() {
        // The width is left free, and the url is sized by the screen height alone.
        return ImageUtil.getImageUrlByHeight(mBg, Device.getDevice().getScreenHeight());
    }

    @JsonSetter("fg")
    public void setFg(String fg) {
        mFg = fg;
    }

    /**
     * @return the foreground url sized to the foreground base width
     */
    public String getFgFormatted() {
        return ImageUtil.getImageUrlByWidth(mFg, Device.getDevice().getForegroundBaseWidth());
    }

    @JsonSetter("logo")
    public void setLogo(String logo) {
        mLogo = logo;
    }

    /**
     * @return the logo url fitted into the overview's logo box
     */
    public String getLogoFormatted() {
        Device device = Device.getDevice();
        // The logo box has both a maximum width and a maximum height, so the url is sized to fit
        // inside both.
        return ImageUtil.getImageUrlByMaxFit(mLogo, device.getLogoImageMaxWidth(), device.getLogoImageMaxHeight());
    }

    @JsonSetter("promo_art")
    public void setPromoArt(String promoArt) {
        mPromoArt = promoArt;
    }

    @JsonProperty("promo_art")
    public String getPromoArt() {
        return mPromoArt;
    }

    /**
     * The colour arrives as "#RRGGBB" or "#AARRGGBB".
     */
    @JsonSetter("overlay_color")
    public void setOverlayColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. A
        // "#RRGGBB" value gets a full alpha of 0xFF.
        mOverlayColor = Color.parseColor(color);
    }

    public int getOverlayColor() {
        return mOverlayColor;
    }

    /**
     * @return the overlay colour at half brightness, with its alpha byte cleared
     */
    public int getDarkOverlayColor() {
        // The right shift halves every channel, and the mask drops the bit each channel receives
        // from the channel above it. For example, 0xFFCC6633 >> 1 is 0xFFE63319, and after the
        // mask it becomes 0x00663319, each colour channel halved.
        return (mOverlayColor >> 1) & 0x7f7f7f;
    }

    @JsonSetter("broadcast_video")
    public void setBroadcastVideo(Video broadcastVideo) {
        mBroadcastVideo = broadcastVideo;
    }

    @JsonProperty("broadcast_video")
    public Video getBroadcastVideo() {
        return mBroadcastVideo;
    }

    @JsonSetter("videos")
    public void setVideos(List<Video> videos) {
        // The list passed in is stored as it is, so later changes to it by the caller show up in
        // the event.
        mVideos = videos;
    }

    @JsonProperty("videos")
    public List<Video> getVideos() {
        return mVideos;
    }

    @JsonSetter("photos")
    public void setPhotos(List<Photo> photos) {
        mPhotos = photos;
    }

    @JsonProperty("photos")
    public List<Photo> getPhotos() {
        return mPhotos;
    }

    @JsonSetter("stories")
    public void setStories(List<Story> stories) {
        mStories = stories;
    }

    @JsonProperty("stories")
    public List<Story> getStories() {
        return mStories;
    }

    @JsonSetter("live_stories")
    public void setLiveStories(List<LiveStory> liveStories) {
        mLiveStories = liveStories;
    }

    @JsonProperty("live_stories")
    public List<LiveStory> getLiveStories() {
        return mLiveStories;
    }

    @JsonSetter("comments")
    public void setPosts(List<Comment> posts) {
        mPosts = posts;
    }

    @JsonProperty("comments")
    public List<Comment> getPosts() {
        return mPosts;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two copies that differ in title, dates or lists are still
        // equal.
        return o instanceof Event && ((Event) o).getEventId() == mEventId;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps the hash consistent with equals, so hashed collections find a
        // parcelled copy of an event.
        return mEventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the order Event(Parcel) reads them. The dates go out as raw
        // seconds, and disabled goes out as the byte 1 or 0.
        dest.writeInt(mEventId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeLong(mLiveDate);
        dest.writeLong(mLiveEndDate);
        dest.writeLong(mVodDate);
        dest.writeByte((byte) (mDisabled ? 1 : 0));
        dest.writeString(mBg);
        dest.writeString(mFg);
        dest.writeString(mLogo);
        dest.writeString(mPromoArt);
        dest.writeInt(mOverlayColor);
        // The flags are handed on so the video parcels itself under the same write flags.
        dest.writeParcelable(mBroadcastVideo, flags);
        dest.writeTypedList(mVideos);
        dest.writeTypedList(mPhotos);
        dest.writeTypedList(mStories);
        dest.writeTypedList(mLiveStories);
        dest.writeTypedList(mPosts);
    }
}
