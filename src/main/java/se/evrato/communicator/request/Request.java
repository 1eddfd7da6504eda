/*
 * Lists what a request executor reads: the HTTP request, the parse target and parser, cookie
 * settings, the executor, the listener and the cache limits. It also exposes a mutable current URI
 * and a string from getCacheHash.
 */
package se.evrato.communicator.request;

import java.net.URI;
import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpUriRequest;

import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.listener.ResponseListener;

public interface Request<T> {
	Class<T> getResponseClass();
	ResponseParser getResponseParser();
	boolean ignoreCookies();
	HttpUriRequest getHttpUriRequest();
	Executor getExecutor();
	String getCookieString();
	
	void setCurrentURI(URI uri);
	URI getCurrentURI();
	
	ResponseListener<T> getListener();
	
	long getCacheMaxAgeMillis();
	long getCacheMaxReadAgeMillis();
	
	boolean storeInMemCache();
	
	String getCacheHash();
}
