/*
 * Turns an HTTP response body into the object type that a request names. It uses one Jackson
 * ObjectMapper, built once in the constructor and shared by every parse call. getObjectMapper
 * hands out that same instance, so any change made to it affects later parses.
 */
package com.renvato.api.parser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpResponse;

import java.io.InputStream;

import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.request.Request;

public class SSJsonParser implements ResponseParser {
	private ObjectMapper mObjectMapper;

	public SSJsonParser() {
		mObjectMapper = new ObjectMapper();
		mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mObjectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
		mObjectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mObjectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
	}

	@Override
	public <T> T parse(final Request<T> request, final HttpResponse httpResponse) {
		T response = null;
		try {
			final InputStream content = httpResponse.getEntity().getContent();
			response = mObjectMapper.readValue(content, request.getResponseClass());
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	public ObjectMapper getObjectMapper() {
		return mObjectMapper;
	}
}
