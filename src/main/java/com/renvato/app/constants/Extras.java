/*
 * String keys that code writing a value and code reading it must share. Each key is distinct, so a
 * value stored under one key is never read back under another. Changing a key's text breaks any
 * reader that still uses the old text, and also any value saved earlier under it.
 */
package com.renvato.app.constants;

public class Extras {

    public static final String EVENT = "event";
    public static final String SECTION = "section";
    public static final String URL = "extra_url";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO = "video";
    public static final String VIDEO_LIST = "video_list";
    public static final String BITMAP = "bitmap";
    public static final String VIDEO_PLAYBACK_DURATION = "video_playback_duration";
    public static final String VIDEO_PLAY_COUNT = "video_play_count";
    public static final String INDEX = "index";
    public static final String FACEBOOK_USER = "facebook_user";
    public static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    public static final String TWITTER_USER = "twitter_user";
    public static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
    public static final String ANIMATION_ID = "animation_id";
    public static final String OFFSET = "offset";
    public static final String STARTUPS = "startups";
    public static final String OVERSCROLL = "overscroll";
    public static final String APP_VERSION = "app_version";
}
