/*
 * Holds the description of one HTTP call: the Apache request, the class to parse into, the parser,
 * cookie handling, executor, listener and cache settings. Instances come only from Builder, whose
 * build() passes itself to the private constructor. The constructor copies the fields and flattens
 * the cookie map into one string. Only the current URI changes afterward, through setCurrentURI.
 * equals and hashCode use the cookie string, cookie flag, underlying request and response class,
 * while getCacheHash keys on method and original URI alone.
 */
package se.evrato.communicator.request;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpUriRequest;

import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.listener.ResponseListener;

public class DefaultRequest<T> implements Request<T> {

	/**
	 * Default for cacheMaxAgeMillis when the builder is not given one.
	 */
	public static final long DEFAULT_MAX_AGE_MILLIS = 0;

	private final Class<T> responseClass;
	private final ResponseParser parser;
	private final boolean ignoreCookies;
	private final String cookiesString;
	private final HttpUriRequest request;
	private final Executor executor;
	private final ResponseListener<T> listener;
	private final long cacheMaxAgeMillis;
	private final long cacheMaxReadAgeMillis;
	private boolean storeInMemCache;

	/**
	 * Starts as the request's URI and may be replaced through setCurrentURI. getCacheHash and
	 * toString still read the URI from request.
	 */
	private URI currentUri;

	private DefaultRequest(Builder<T> builder) {
		this.request = builder.request;
		// Calls getURI on the builder's request, so building with a null request throws
		// NullPointerException here.
		this.currentUri = request.getURI();

		this.responseClass = builder.responseClass;
		this.parser = builder.parser;
		this.ignoreCookies = builder.ignoreCookies;
		this.executor = builder.executor;
		this.listener = builder.listener;

		this.cacheMaxAgeMillis = builder.cacheMaxAgeMillis;
		this.cacheMaxReadAgeMillis = builder.cacheMaxReadAgeMillis;

		this.storeInMemCache = builder.storeInMemCache;

		// Joins cookies as name=value pairs separated by ';' with no trailing separator, in the
		// map's iteration order. For example, {a=1, b=2} becomes "a=1;b=2", an empty map gives "",
		// and a null value is written as the text null. A null map from setCookies throws
		// NullPointerException on keySet.
		StringBuilder cookiesBuilder = new StringBuilder();
		Iterator<String> it = builder.cookies.keySet().iterator();
		while (it.hasNext()) {
			final String name = it.next();
			cookiesBuilder.append(name).append("=").append(builder.cookies.get(name));
			if (it.hasNext())
				cookiesBuilder.append(";"); //$NON-NLS-1$
		}
		this.cookiesString = cookiesBuilder.toString();
	}

	@Override
	public Class<T> getResponseClass() {
		return responseClass;
	}

	@Override
	public ResponseParser getResponseParser() {
		return parser;
	}

	@Override
	public boolean ignoreCookies() {
		return ignoreCookies;
	}

	@Override
	public String getCookieString() {
		return cookiesString;
	}

	@Override
	public HttpUriRequest getHttpUriRequest() {
		return request;
	}

	@Override
	public Executor getExecutor() {
		return executor;
	}

	@Override
	public ResponseListener<T> getListener() {
		return listener;
	}

	@Override
	public long getCacheMaxAgeMillis() {
		return cacheMaxAgeMillis;
	}

	@Override
	public long getCacheMaxReadAgeMillis() {
		return cacheMaxReadAgeMillis;
	}

	@Override
	public String getCacheHash() {
		// For a GET, this gives "[GET]" followed by the URI text. Cookies, headers, body and
		// currentUri do not affect it, so requests differing only there share a hash.
		return String.format("[%s]%s", request.getMethod(), request.getURI().toString());  //$NON-NLS-1$
	}

	@Override
	public void setCurrentURI(URI currentUri) {
		this.currentUri = currentUri;
	}

	@Override
	public URI getCurrentURI() {
		return currentUri;
	}

	@Override
	public boolean storeInMemCache() {
		return storeInMemCache;
	}

	@Override
	public String toString() {
		return String.format("Request {method=%s, url=%s}", request.getMethod(), request.getURI().toString());  //$NON-NLS-1$
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same four fields as equals, so equal requests hash alike. Listener, executor,
		// parser and cache settings do not count.
		result = prime * result + ((cookiesString == null) ? 0 : cookiesString.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (ignoreCookies ? 1231 : 1237);
		result = prime * result + ((request == null) ? 0 : request.hashCode());
		result = prime * result + ((responseClass != null) ? responseClass.hashCode() : 0);
		return result;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares runtime classes rather than using instanceof, so only two DefaultRequest
		// objects of exactly the same class can be equal.
		if (getClass() != obj.getClass())
			return false;
		DefaultRequest other = (DefaultRequest) obj;
		if (cookiesString == null) {
			if (other.cookiesString != null)
				return false;
		} else if (!cookiesString.equals(other.cookiesString))
			return false;
		if (ignoreCookies != other.ignoreCookies)
			return false;
		if (request == null) {
			if (other.request != null)
				return false;
		} else if (!request.equals(other.request))
			return false;
		if (responseClass == null) {
			if (other.responseClass != null)
				return false;
		} else if (!responseClass.equals(other.responseClass))
			return false;
		return true;
	}

	/**
	 * Collects settings with defaults: cache max age DEFAULT_MAX_AGE_MILLIS, read age -1, cookies
	 * not ignored, an empty cookie map and storeInMemCache on. Setters return the builder for
	 * chaining. Each build() makes a new request from the values current at that moment.
	 */
	public static class Builder<T> {
		private HttpUriRequest request;
		private Class<T> responseClass;
		private ResponseParser parser;

		private long cacheMaxAgeMillis = DEFAULT_MAX_AGE_MILLIS;
		private long cacheMaxReadAgeMillis = -1;

		private Executor executor;
		private ResponseListener<T> listener;
		private boolean ignoreCookies = false;
		/**
		 * Empty by default, which yields an empty cookie string.
		 */
		private Map<String, String> cookies = Collections.emptyMap();
		private boolean storeInMemCache = true;

		public Builder(HttpUriRequest request, Class<T> responseClass, ResponseParser parser) {
			super();
			this.request = request;
			this.responseClass = responseClass;
			this.parser = parser;
		}

		public Builder<T> setIgnoreCookies(boolean ignoreCookies) {
			this.ignoreCookies = ignoreCookies;
			return this;
		}

		public Builder<T> setCookies(Map<String, String> cookies) {
			// Stored by reference, not copied. Changes to the map before build() show up in the
			// cookie string; later ones do not.
			this.cookies = cookies;
			return this;
		}

		public Builder<T> setExecutor(Executor executor) {
			this.executor = executor;
			return this;
		}

		public Builder<T> setListener(ResponseListener<T> listener) {
			this.listener = listener;
			return this;
		}

		public Builder<T> setCacheMaxAgeMillis(long cacheMillis) {
			this.cacheMaxAgeMillis = cacheMillis;
			return this;
		}

		public Builder<T> setCacheMaxReadAgeMillis(long millis) {
			this.cacheMaxReadAgeMillis = millis; 
			return this;
		}

		public Builder<T> setStoreInMemCache(boolean value) {
			storeInMemCache = value;
			return this;
		}

		public Request<T> build() {
			return new DefaultRequest<T>(this); 
		}
	}
}
