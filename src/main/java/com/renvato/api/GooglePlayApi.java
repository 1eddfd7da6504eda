/*
 * Fetches this app's own store page and parses the reply as HTML into an AppDataResponse, handing
 * the request to a single Communicator for this class. The Communicator and the URL are built when
 * the class first loads and both call RedBullApplication.getInstance(), so
 * RedBullApplication.onCreate must already have run or class loading fails.
 */
package com.renvato.api;

import com.renvato.BuildConfig;
import com.renvato.R;
import com.renvato.RedBullApplication;
import com.renvato.api.response.AppDataResponse;

import java.util.concurrent.Future;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import se.evrato.communicator.Communicator;
import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.DefaultRequest;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.responseparser.HtmlResponseParser;

public final class GooglePlayApi {
	private static final String PARAM_ID = "id";

	private static final Communicator mCommunicator = new Communicator(RedBullApplication.getInstance(), 1, BuildConfig.DEBUG);
	private static final HtmlResponseParser sHtmlResponseParser = new HtmlResponseParser();
	/**
	 * The package name fills the argument slot in the string resource, so the URL names this app's
	 * own listing.
	 */
	private static final String BASE_URL = RedBullApplication.getInstance().getString(R.string.google_play_app_url, RedBullApplication.getInstance().getPackageName());

	private GooglePlayApi() { }

	private static void prepareRequest(HttpUriRequest req) {
	}

	public static void clearCookies() {
		mCommunicator.clearCookies();
	}


	/**
	 * The result arrives both through the listener and through the returned future.
	 */
	public static Future<AppDataResponse> getAppData(ResponseListener<AppDataResponse> listener) {
		HttpGet httpreq = new HttpGet(BASE_URL);
		prepareRequest(httpreq);

		Request<AppDataResponse> req = new DefaultRequest.Builder<AppDataResponse>(httpreq, AppDataResponse.class, sHtmlResponseParser)
				.setListener(listener)
				.build();

		return mCommunicator.execute(req);
	}
}
