/*
 * List response of server timestamps; getTimestamp gives the first one in milliseconds.
 */
package com.renvato.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

public class ServerTimestampResponse extends BaseListResponse<ServerTimestampResponse.Timestamp> {
	private static final long serialVersionUID = -1888157433685575953L;

	public long getTimestamp() {
		// Returns 0 for an empty list; otherwise, a received 42 comes back as 42000.
		return (isEmpty() ? 0 : get(0).getValue());
	}

	public static class Timestamp {
		private long mTimeStamp;

		// Received in seconds, kept in milliseconds
		@JsonSetter("timestamp")
		public void setValue(long timestamp) {
			mTimeStamp = timestamp * 1000;
		}

		@JsonProperty("timestamp")
		public long getValue() {
			return mTimeStamp;
		}
	}
}
