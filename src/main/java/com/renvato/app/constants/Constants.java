/*
 * String constants that name video hosting subtypes and social account user types.
 */
package com.renvato.app.constants;

public class Constants {

    public static final String VIDEO_SUBTYPE_VIMEO = "vimeo";
    public static final String VIDEO_SUBTYPE_YOUTUBE = "youtube";
    public static final String VIDEO_SUBTYPE_BRIGHTCOVE = "brightcove";

    public static final String USER_TYPE_FACEBOOK = "facebook";
    public static final String USER_TYPE_TWITTER = "twitter";
}
