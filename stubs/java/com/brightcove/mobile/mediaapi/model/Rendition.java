// Stand-in for the Brightcove Media API's rendition model (one encoding of a video): only the
// members this app calls, written from its callers (stubs/, not the vendor's code).
package com.brightcove.mobile.mediaapi.model;

public class Rendition {

	private final String mUrl;
	private final int mFrameHeight;
	private final int mEncodingRate;

	public Rendition(String url, int frameHeight, int encodingRate) {
		mUrl = url;
		mFrameHeight = frameHeight;
		mEncodingRate = encodingRate;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getFrameHeight() {
		return mFrameHeight;
	}

	public int getEncodingRate() {
		return mEncodingRate;
	}
}
