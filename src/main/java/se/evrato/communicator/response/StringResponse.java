/*
 * Holds a text answer together with its Status, the raw HttpResponse and any exception that
 * interrupted reading.
 */
package se.evrato.communicator.response;

import org.apache.http.HttpResponse;

public class StringResponse extends BasicResponse {
	private static final long serialVersionUID = -1696092356349428240L;
	private String mResponse;
	private Status mStatus;
	private Exception mException;
	private HttpResponse mHttpResponse;

	public StringResponse(final String response) {
		this.mResponse = response;
		// The body itself decides the status, so any text other than the known messages, such as a
		// JSON document, yields SUCCESS; the HttpResponse stays null here.
		this.mStatus = Status.fromString(response);

	}

	public StringResponse(final HttpResponse httpResponse, final Status status) {
		this.mStatus = status;
		this.mHttpResponse = httpResponse;
	}

	public StringResponse(final HttpResponse httpResponse, final Exception exception) {
		this.mStatus = Status.CONNECTION_ERROR;
		this.mException = exception;
		// getResponse then returns the exception message, which may be null.
		this.mResponse = exception.getMessage();
		this.mHttpResponse = httpResponse;
	}

	@Override
	public boolean isOk() {
		return mStatus == Status.SUCCESS;
	}

	/**
	 * @return the mResponse
	 */
	public String getResponse() {
		return mResponse;
	}
	/**
	 * @return the mHttpResponse
	 */
	public HttpResponse getHttpResponse() {
		return mHttpResponse;
	}

	/**
	 * @return the mStatus
	 */
	public Status getStatus() {
		return mStatus;
	}

	public Exception getException() {
		return mException;
	}

}
