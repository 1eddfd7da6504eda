/*
 * Deserialises the response body with Jackson into the request's response class; any failure is
 * printed and null is returned.
 */
package se.evrato.communicator.responseparser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpResponse;

import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.request.Request;

public class JsonResponseParser implements ResponseParser {
    private ObjectMapper mObjectMapper;

    public JsonResponseParser() {
        mObjectMapper = new ObjectMapper();
        // Lenient setup: unknown JSON keys are ignored, null for a primitive field becomes its
        // default, and a lone value such as 5 is read as a one-element array or list.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        mObjectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }

    @Override
    public <T> T parse(final Request<T> req, final HttpResponse response) {
        T result = null;
        try {
            final Class<T> returnClass = req.getResponseClass();
            result = mObjectMapper.readValue(response.getEntity().getContent(), returnClass);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Exposes the shared mapper, so configuration changes made through it apply to later parse
     * calls.
     */
    public ObjectMapper getObjectMapper() {
		return mObjectMapper;
	}
}
