/*
 * Holds a user's type, name, access token, full name and image URL as Serializable state. The
 * first three are bound to the JSON keys user_type, user_name and access_token. Full name and
 * image URL carry no JSON name annotations and have only plain setters and getters.
 */
package com.renvato.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = -2181459314163148180L;

    private String mUserType;
    private String mUserName;
    /**
     * Stored exactly as given and returned unchanged by getAccessToken; no check is made on its
     * form.
     */
    private String mAccessToken;
    private String mFullName;
    private String mImageUrl;

    @JsonSetter("user_type")
    public void setUserType(String userType) {
        mUserType = userType;
    }

    @JsonProperty("user_type")
    public String getUserType() {
        return mUserType;
    }

    @JsonSetter("user_name")
    public void setUserName(String userName) {
        mUserName = userName;
    }

    @JsonProperty("user_name")
    public String getUserName() {
        return mUserName;
    }

    @JsonSetter("access_token")
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    @JsonProperty("access_token")
    public String getAccessToken() {
        return mAccessToken;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
