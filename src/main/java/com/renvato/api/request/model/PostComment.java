/*
 * Carries the fields of a comment to be posted and maps each one to a snake_case JSON key through
 * a paired Jackson setter and getter, so the same key names apply when the object is written and
 * when it is read. Fields are set either all at once by the full constructor or one at a time
 * through setters after the no-argument constructor.
 */
package com.renvato.api.request.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

public class PostComment implements Serializable {
	private static final long serialVersionUID = -3788571271797910471L;
	private int mEventId;
	private long mTimestamp;
	private String mText;
	private String mUserType;
	private String mUserName;
	private String mAccessToken;
	private String mCommentSubject;

	public PostComment() {
	}

	/**
	 * timestamp is stored as given; only getTimestamp scales it, by dividing by 1000 when it is
	 * written out.
	 */
	public PostComment(int eventId, long timestamp, String text, String userType, String userName, String accessToken,
			String commentSubject) {
		mEventId = eventId;
		mTimestamp = timestamp;
		mText = text;
		mUserType = userType;
		mUserName = userName;
		mAccessToken = accessToken;
		mCommentSubject = commentSubject;
	}

	@JsonSetter("event_id")
	public void setEventId(int eventId) {
		mEventId = eventId;
	}

	@JsonProperty("event_id")
	public int getEventId() {
		return mEventId;
	}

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

	@JsonSetter("subject")
	public void setCommentSubject(String commentSubject) {
		mCommentSubject = commentSubject;
	}

	@JsonProperty("subject")
	public String getCommentSubject() {
		return mCommentSubject;
	}

	@JsonSetter("text")
	public void setText(String text) {
		mText = text;
	}

	@JsonProperty("text")
	public String getText() {
		return mText;
	}

	@JsonSetter("video_player_timestamp")
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	// Serialized in seconds
	@JsonProperty("video_player_timestamp")
	public long getTimestamp() {
		// Integer division drops the remainder, so a stored 90500 is written as 90.
		return mTimestamp / 1000;
	}

	@JsonSetter("access_token")
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	@JsonProperty("access_token")
	public String getAccessToken() {
		return mAccessToken;
	}

}
