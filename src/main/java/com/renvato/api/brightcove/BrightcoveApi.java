package com.renvato.api.brightcove;

import android.content.Context;
import android.os.AsyncTask;

import com.brightcove.mobile.mediaapi.model.Rendition;
import com.brightcove.mobile.mediaapi.model.Video;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.renvato.BuildConfig;
import com.renvato.R;
import com.renvato.RedBullApplication;
import com.renvato.api.response.SSResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

import se.evrato.communicator.Communicator;
import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.request.DefaultRequest;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.responseparser.JsonResponseParser;
import se.evrato.util.LogUtil;

/**
 * Looks videos up by id on the Brightcove Media API (find_video_by_id, at the url and with the
 * read token of the brightcove_media_api settings) through its own Communicator. Each look-up runs
 * off the UI thread and calls its listener on the UI thread.
 */
public class BrightcoveApi {
	private static final String TAG = BrightcoveApi.class.getSimpleName();

	private static final String VIDEO_FIELDS = "id,name,renditions,FLVURL,thumbnailURL";
	private static final String THUMBNAIL_FIELDS = "id,thumbnailURL";

	private static BrightcoveApi sInstance;

	private final Communicator mCommunicator;
	private final ResponseParser mJsonResponseParser = new JsonResponseParser();
	private final String mUrl;
	private final String mToken;

	public static synchronized BrightcoveApi getInstance() {
		if (sInstance == null) {
			sInstance = new BrightcoveApi(RedBullApplication.getInstance());
		}
		return sInstance;
	}

	private BrightcoveApi(Context context) {
		mCommunicator = new Communicator(context, 1, BuildConfig.DEBUG);
		mUrl = context.getString(R.string.brightcove_media_api_url);
		mToken = context.getString(R.string.brightcove_media_api_read_token);
	}

	/**
	 * Hands the video with its renditions to the listener, or calls onError when the look-up fails
	 * or finds nothing.
	 */
	public AsyncTask<Long, Void, Video> getVideoById(long videoId, final BrightcoveResponseListener listener) {
		return new FindVideoTask(VIDEO_FIELDS) {
			@Override
			protected void onPostExecute(Video video) {
				if (video != null) {
					listener.onResponse(video);
				} else {
					listener.onError();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoId);
	}

	/**
	 * Hands the video's thumbnail url to the listener, or calls onError when there is none.
	 */
	public AsyncTask<Long, Void, Video> getThumbnailUrlById(long videoId, final ThumbnailUrlResponseListener listener) {
		return new FindVideoTask(THUMBNAIL_FIELDS) {
			@Override
			protected void onPostExecute(Video video) {
				if (video != null && video.getThumbnailURL() != null) {
					listener.onResponse(video.getThumbnailURL());
				} else {
					listener.onError();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoId);
	}

	private abstract class FindVideoTask extends AsyncTask<Long, Void, Video> {
		private final String mFields;

		FindVideoTask(String fields) {
			mFields = fields;
		}

		@Override
		protected Video doInBackground(Long... ids) {
			HttpGet httpreq = new HttpGet(mUrl + "?command=find_video_by_id&video_id=" + ids[0] + "&video_fields=" + mFields + "&token=" + mToken);
			Request<VideoResponse> req = new DefaultRequest.Builder<VideoResponse>(httpreq, VideoResponse.class, mJsonResponseParser).build();
			try {
				VideoResponse response = mCommunicator.execute(req).get();
				return response != null && response.isOk() ? response.getVideo() : null;
			} catch (Exception e) {
				LogUtil.w(TAG, "Look-up of video " + ids[0] + " failed", e);
				return null;
			}
		}
	}

	/**
	 * The media API's answer to a look-up; an unknown id answers null, which parses to no response.
	 */
	public static class VideoResponse extends SSResponse {
		private static final long serialVersionUID = 6037384514312473207L;

		private String mFlvUrl;
		private String mThumbnailUrl;
		private List<Rendition> mRenditions;

		@JsonSetter("FLVURL")
		public void setFlvUrl(String flvUrl) {
			mFlvUrl = flvUrl;
		}

		@JsonSetter("thumbnailURL")
		public void setThumbnailUrl(String thumbnailUrl) {
			mThumbnailUrl = thumbnailUrl;
		}

		@JsonSetter("renditions")
		public void setRenditions(List<Map<String, Object>> renditions) {
			mRenditions = new ArrayList<Rendition>();
			for (Map<String, Object> r : renditions) {
				mRenditions.add(new Rendition((String) r.get("url"), ((Number) r.get("frameHeight")).intValue(),
						((Number) r.get("encodingRate")).intValue()));
			}
		}

		public Video getVideo() {
			return new Video(mRenditions, mFlvUrl, mThumbnailUrl);
		}
	}

	public static interface BrightcoveResponseListener {
		void onResponse(Video video);

		void onError();
	}

	public static interface ThumbnailUrlResponseListener {
		void onResponse(String url);

		void onError();
	}
}
