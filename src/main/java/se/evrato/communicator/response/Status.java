/*
 * Maps server message strings to outcome codes; a static table built from each constant's messages
 * backs fromString.
 */
package se.evrato.communicator.response;

import java.util.HashMap;
import java.util.Map;

public enum Status {
	SUCCESS("success"), CONNECTION_ERROR("connection_error"), LOGIN_ERROR("login_error");

	private final static Map<String, Status> stringToEnum = new HashMap<String, Status>();

	static {
		for (Status messageStatus : values()) {
			for (String msg : messageStatus.getMessages()) {
				stringToEnum.put(msg, messageStatus);
			}
		}
	}

	// Returns the Status for a string, or SUCCESS if the string is unknown
	public static Status fromString(String symbol) {
		// Normalises the string before lookup: " Login Error " trims to "Login Error", whitespace
		// becomes "Login_Error", and lowercasing gives "login_error", which is LOGIN_ERROR. A null
		// symbol throws NullPointerException from trim.
		Status result = stringToEnum.get(symbol.trim().replaceAll("\\s+", "_").replaceAll("[^a-zA-Z0-9_-]", "_")
				.toLowerCase());
		if (result == null) {
			result = SUCCESS;
		}
		return result;
	}

	private String[] mMessages;

	private Status(String... message) {
		mMessages = message;
	}

	/**
	 * @return the mMessages
	 */
	private String[] getMessages() {
		return mMessages;
	}

	public boolean isOk() {
		return this == SUCCESS;
	}

}
