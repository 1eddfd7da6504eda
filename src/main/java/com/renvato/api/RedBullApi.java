/*
 * Builds HTTP requests for the event backend and runs them on one shared Communicator, which
 * reports each result to the caller's listener and returned future. The nested classes Server,
 * Events and Event group endpoints by path, and each of their methods forms a GET or POST from
 * BASE_URL, wraps it in a DefaultRequest with the JSON parser and executes it. File downloads go
 * through a FileResponseParser backed by an on-device cache, and getFile skips the network when a
 * URL is already cached. Every static field is set when the class first loads, so
 * RedBullApplication.onCreate must already have run.
 */
package com.renvato.api;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvato.BuildConfig;
import com.renvato.R;
import com.renvato.RedBullApplication;
import com.renvato.api.request.model.PostComment;
import com.renvato.api.response.CommentsResponse;
import com.renvato.api.response.EventResponse;
import com.renvato.api.response.EventsResponse;
import com.renvato.api.response.LiveStoriesResponse;
import com.renvato.api.response.PostCommentResponse;
import com.renvato.api.response.ServerTimestampResponse;
import com.renvato.app.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

import se.evrato.communicator.Communicator;
import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.DefaultRequest;
import se.evrato.communicator.request.FakeFuture;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.request.RequestFuture;
import se.evrato.communicator.response.BasicResponse;
import se.evrato.communicator.response.FileResponse;
import se.evrato.communicator.responseparser.FileResponseParser;
import se.evrato.communicator.responseparser.JsonResponseParser;
import se.evrato.util.LogUtil;

public final class RedBullApi {
	public static final int API_VERSION = 1;

	/**
	 * Fixed at class load: for package "com.renvato" this ends in
	 * "/Android/data/com.renvato/communicator_files". If PACKAGE_NAME were still
	 * null, the text "null" would be built into the path.
	 */
	private static final String FILE_EXTERNAL_CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + RedBullApplication.PACKAGE_NAME + "/communicator_files";

	private static final String BUNDLE_ASSET_FILE_DIR = "event_img";
	private static final String PARAM_ID = "id";

	/**
	 * Shared by every endpoint here, nested ones included, so clearCookies affects all of them.
	 */
	private static final Communicator mCommunicator = new Communicator(RedBullApplication.getInstance(), 1, BuildConfig.DEBUG);
	private static final ResponseParser mJsonResponseParser = new JsonResponseParser();
	
	/**
	 * Used only by setEntity, to turn non-String bodies into JSON text.
	 */
	private static final ObjectMapper mObjectMapper = new ObjectMapper();
	
	/**
	 * Built with the external cache directory and the bundled-asset directory name, and queried by
	 * getFile and isFileCached.
	 */
	private static final FileResponseParser sFileParser;
	static {
		sFileParser = new FileResponseParser(new File(FILE_EXTERNAL_CACHE_DIR), BUNDLE_ASSET_FILE_DIR, BuildConfig.DEBUG, 1);
	}

	/**
	 * Prefix for every endpoint; suffixes such as "server" or "api/json/get/event" are appended
	 * with no separator, so the resource value has to end with a slash.
	 */
	private static final String BASE_URL = RedBullApplication.getInstance().getString(R.string.base_url_test);

	private RedBullApi() { }

	private static void prepareRequest(HttpUriRequest req) {
	}

	public static void clearCookies() {
		mCommunicator.clearCookies();
	}

	/**
	 * Passes the events list straight to the file parser, which prepares bundled files for them
	 * using ctx.
	 */
	public static void prepareBundledFiles(Context ctx, List<com.renvato.api.model.Event> events) {
		sFileParser.prepareBundledFiles(ctx, events);
	}
	
	/**
	 * Throws nothing checked: on a JSON or charset error it prints the stack trace and leaves the
	 * request with no body and no Content-Type header, because both are set only after the entity
	 * is built.
	 */
	public static void setEntity(HttpPost httpreq, Object data) {
        try {
        	HttpEntity body;
        	// A String is taken as ready-made JSON and sent unchanged; any other object, such as a
        	// PostComment, is serialized by Jackson.
        	if (data instanceof String) {
        		body = new StringEntity((String)data, "UTF-8");
        	} else {
        		body = new StringEntity(mObjectMapper.writeValueAsString(data), "UTF-8");
        	}
        	
        	httpreq.setHeader("Content-Type", "application/json; charset=UTF-8");
         	httpreq.setEntity(body);
        	
         } catch (UnsupportedCharsetException e) {
         	e.printStackTrace();
         } catch (JsonProcessingException e) {
        	 e.printStackTrace();
         }
    }
	
	public static String encodeUrl(String unencodedUrl) {
		String encodedUrl;
    	StringBuilder sb = new StringBuilder();
    	// URI.create throws IllegalArgumentException for a string that is not a valid URI, such as
    	// one with a space or a bracket in its path, and that is not caught here.
    	URI uri = URI.create(unencodedUrl);
    	try{
    		sb.append(uri.getScheme());
    		sb.append("://");
    		sb.append(uri.getHost());
    		sb.append(URLEncoder.encode(uri.getPath(),"UTF-8"));
        	encodedUrl = sb.toString();
    	}catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
			// Reached only if UTF-8 encoding is refused; returns the original string with just the
			// square brackets percent-encoded.
			encodedUrl = unencodedUrl.replace("[", "%5B").replace("]", "%5D");
		}
		return encodedUrl;
	}

	/**
	 * Downloads a file, or serves it from the parser's cache without a network call; a cache hit
	 * still reaches the listener asynchronously.
	 */
	public static Future<FileResponse> getFile(String unencodedUrl, ResponseListener<FileResponse> listener) {
		
		// The encoded URL is both the request target and the key for the cache checks below.
		String url = Util.encodeUrl(unencodedUrl);
		HttpGet httpreq = new HttpGet(url);
		
		// Built before the cache check because the cached branch also passes it to the listener;
		// 10*60*1000 gives a cache max age of 600000 ms, ten minutes.
		final Request<FileResponse> req = new DefaultRequest.Builder<FileResponse>(httpreq, FileResponse.class, sFileParser)
				.setListener(listener)
				.setCacheMaxAgeMillis(10*60*1000)
				.build();

		if (sFileParser.isURLCached(url)) {
			LogUtil.d(RedBullApplication.TAG, "Url is cached: don't download: " + url);
			// Points the response at the local file the parser maps this URL to.
			final FileResponse fileResponse = new FileResponse(sFileParser.getAbsolutePathForUrl(url));

			// Deliver the cached result on the main thread, as a real download would
			if (listener != null) {
				// Posting to the main looper runs the callback after getFile returns, never inside
				// this call.
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						listener.onResponse(fileResponse, req);
					}
				});
			}
			
			// With a null listener, this FakeFuture holding the cached response is the caller's
			// only way to get the result.
			return new FakeFuture<FileResponse>(fileResponse);
			
		} else {
			LogUtil.d(RedBullApplication.TAG, "Get file: " + url);
			return mCommunicator.execute(req);
		}
	}

	/**
	 * Checks the URL exactly as given, while getFile checks the encoded form, so pass an encoded
	 * URL to get the same answer.
	 */
	public static boolean isFileCached(String url) {
		return sFileParser.isURLCached(url);
	}

	public static final class Server {
		private static final String SUB_PATH = BASE_URL + "server";

		private Server() { }

		/**
		 * Sends GET BASE_URL + "server/timestamp" and parses the reply as a
		 * ServerTimestampResponse.
		 */
		public static RequestFuture<ServerTimestampResponse> timestamp(ResponseListener<ServerTimestampResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/timestamp");
			prepareRequest(httpreq);

			Request<ServerTimestampResponse> req = new DefaultRequest.Builder<ServerTimestampResponse>(httpreq, ServerTimestampResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
	}

	/**
	 * Bulk event endpoints: each sends a GET to SUB_PATH plus a fixed suffix, and all but get
	 * parse into a plain BasicResponse.
	 */
	public static final class Events {
		/**
		 * Same prefix as Event.SUB_PATH, where per-event paths add an id after it.
		 */
		private static final String SUB_PATH = RedBullApi.BASE_URL + "api/json/get/event";
		
		private Events() { }

		public static RequestFuture<EventsResponse> get(ResponseListener<EventsResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/all");
			prepareRequest(httpreq);

			Request<EventsResponse> req = new DefaultRequest.Builder<EventsResponse>(httpreq, EventsResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		public static RequestFuture<BasicResponse> stories(ResponseListener<BasicResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/stories");
			prepareRequest(httpreq);

			Request<BasicResponse> req = new DefaultRequest.Builder<BasicResponse>(httpreq, BasicResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		public static RequestFuture<BasicResponse> videos(ResponseListener<BasicResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/videos");
			prepareRequest(httpreq);

			Request<BasicResponse> req = new DefaultRequest.Builder<BasicResponse>(httpreq, BasicResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		public static RequestFuture<BasicResponse> highlights(ResponseListener<BasicResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/highlights");
			prepareRequest(httpreq);

			Request<BasicResponse> req = new DefaultRequest.Builder<BasicResponse>(httpreq, BasicResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		public static RequestFuture<BasicResponse> promo(ResponseListener<BasicResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/promo");
			prepareRequest(httpreq);

			Request<BasicResponse> req = new DefaultRequest.Builder<BasicResponse>(httpreq, BasicResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
	}
	
	/**
	 * Per-event endpoints addressed by id in the path, plus the webcast feed and comment posting,
	 * which use their own paths under BASE_URL.
	 */
	public static final class Event {
		private static final String SUB_PATH = RedBullApi.BASE_URL + "api/json/get/event";

		private Event() { }
		
		/**
		 * timeStamp becomes the last path segment, e.g. eventId 42 and timeStamp 1000 give
		 * SUB_PATH + "/42/comments/1000".
		 */
		public static RequestFuture<CommentsResponse> comments(int eventId, int timeStamp, ResponseListener<CommentsResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/" + eventId + "/comments/" + timeStamp);
			prepareRequest(httpreq);

			Request<CommentsResponse> req = new DefaultRequest.Builder<CommentsResponse>(httpreq, CommentsResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		/**
		 * POSTs a PostComment as a JSON body; if serialization fails, setEntity only prints the
		 * error and the request is still executed without a body.
		 */
		public static RequestFuture<PostCommentResponse> comment(int eventId, long timestamp, String text, String userType, String userName, String accessToken, ResponseListener<PostCommentResponse> listener) {
			HttpPost httpreq = new HttpPost(RedBullApi.BASE_URL + "rest/post-comment");
			setEntity(httpreq, new PostComment(eventId, timestamp, text, userType, userName, accessToken, userName));
			prepareRequest(httpreq);

			Request<PostCommentResponse> req = new DefaultRequest.Builder<PostCommentResponse>(httpreq, PostCommentResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		/**
		 * Same path scheme as comments, with "livestory" in place of "comments".
		 */
		public static RequestFuture<LiveStoriesResponse> liveStories(int eventId, int timeStamp, ResponseListener<LiveStoriesResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/" + eventId + "/livestory/" + timeStamp);
			prepareRequest(httpreq);

			Request<LiveStoriesResponse> req = new DefaultRequest.Builder<LiveStoriesResponse>(httpreq, LiveStoriesResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}

		/**
		 * Fetches one event by id but parses into EventsResponse, the same type as Events.get.
		 */
		public static RequestFuture<EventsResponse> get(int eventId, ResponseListener<EventsResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/" + eventId);
			prepareRequest(httpreq);

			Request<EventsResponse> req = new DefaultRequest.Builder<EventsResponse>(httpreq, EventsResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		/**
		 * Takes no id: the webcast path sits directly under BASE_URL, and the reply is an
		 * EventResponse.
		 */
		public static RequestFuture<EventResponse> getWebcast(ResponseListener<EventResponse> listener) {
			HttpGet httpreq = new HttpGet(RedBullApi.BASE_URL + "api/json/get/webcast");
			prepareRequest(httpreq);

			Request<EventResponse> req = new DefaultRequest.Builder<EventResponse>(httpreq, EventResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}

		/**
		 * Per-event counterpart of Events.stories, e.g. eventId 7 gives SUB_PATH + "/7/stories".
		 */
		public static RequestFuture<BasicResponse> stories(int eventId, int limit, ResponseListener<BasicResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/" + eventId + "/stories");
			prepareRequest(httpreq);

			Request<BasicResponse> req = new DefaultRequest.Builder<BasicResponse>(httpreq, BasicResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
		
		/**
		 * Per-event counterpart of Events.videos, parsed as a BasicResponse.
		 */
		public static RequestFuture<BasicResponse> videos(int eventId, int limit, ResponseListener<BasicResponse> listener) {
			HttpGet httpreq = new HttpGet(SUB_PATH + "/" + eventId + "/videos");
			prepareRequest(httpreq);

			Request<BasicResponse> req = new DefaultRequest.Builder<BasicResponse>(httpreq, BasicResponse.class, mJsonResponseParser)
					.setListener(listener)
					.build();

			return mCommunicator.execute(req);
		}
	}
}
