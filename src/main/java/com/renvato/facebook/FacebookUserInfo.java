/*
 * Holds the three names read from the "me" request and hands them back unchanged; being
 * Serializable, it can be written out and read back whole by Java serialization.
 */
package com.renvato.facebook;

import java.io.Serializable;

/**
 * The signed-in Facebook user, as FacebookActivity hands it back.
 */
public class FacebookUserInfo implements Serializable {

	/**
	 * Fixed at 1 so that copies already serialized still read back after changes that Java
	 * serialization treats as compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String mFirstName;
	private String mLastName;
	private String mUserName;

	public FacebookUserInfo(String firstName, String lastName, String userName) {
		mFirstName = firstName;
		mLastName = lastName;
		mUserName = userName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getUserName() {
		return mUserName;
	}

	@Override
	public String toString() {
		// A name that is null prints as "null" here.
		return "FacebookUserInfo [" + mFirstName + " " + mLastName + ", " + mUserName + "]";
	}
}
