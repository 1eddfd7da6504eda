/*
 * Turns an HTTP answer into a StringResponse: non-200 gives CONNECTION_ERROR with no text, a read
 * failure gives CONNECTION_ERROR with the exception, and a 200 body gets its status from
 * Status.fromString.
 */
package se.evrato.communicator.responseparser;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.response.Status;
import se.evrato.communicator.response.StringResponse;

public class StringResponseParser implements ResponseParser {

	@Override
	public <T> T parse(final Request<T> req, final HttpResponse response) {
		StringResponse stringResponse;
		if (response.getStatusLine().getStatusCode() != 200) {
			stringResponse = new StringResponse(response, Status.CONNECTION_ERROR);
		} else {
			try {
				// On 200 the body text decides: "login_error" yields LOGIN_ERROR, and anything
				// unknown yields SUCCESS.
				stringResponse = new StringResponse(EntityUtils.toString(response.getEntity()));
			} catch (final IllegalStateException e) {
				e.printStackTrace();
				stringResponse = new StringResponse(response, e);
			} catch (final IOException e) {
				e.printStackTrace();
				stringResponse = new StringResponse(response, e);
			}
		}
		return (T) stringResponse;
	}
}
