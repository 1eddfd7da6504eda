/*
 * Turns an HTTP response into the result type its request declares.
 */
package se.evrato.communicator;

import org.apache.http.HttpResponse;

import se.evrato.communicator.request.Request;

public interface ResponseParser {
	
	public <T> T parse(Request<T> r, HttpResponse response);
	
	
	

}
