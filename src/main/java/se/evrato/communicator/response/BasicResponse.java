/*
 * Base response type that carries an HTTP status code and the source the answer came from;
 * subclasses override isOk with their own test.
 */
package se.evrato.communicator.response;

import java.io.Serializable;

public abstract class BasicResponse implements Serializable {
	private static final long serialVersionUID = 1469551660199832491L;

	public enum From {DISKCACHE, MEMCACHE, INTERNET}

	/**
	 * Stays -1 until setStatusCode runs, so the base isOk is false by default.
	 */
	private int mStatusCode = -1;
	private From responseFrom = From.INTERNET;

	public boolean isOk() {
		return getStatusCode() == 200;
	}

	public From getResponseFrom() {
		return responseFrom;
	}

	public void setResponseFrom(From responseFrom) {
		this.responseFrom = responseFrom;
	}
	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

}
