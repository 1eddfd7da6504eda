// Stand-in for the Brightcove Media API's video model: only the members this app calls, written
// from its callers (stubs/, not the vendor's code).
package com.brightcove.mobile.mediaapi.model;

import java.util.List;

public class Video {

	private final List<Rendition> mRenditions;
	private final String mFlvUrl;
	private final String mThumbnailUrl;

	public Video(List<Rendition> renditions, String flvUrl, String thumbnailUrl) {
		mRenditions = renditions;
		mFlvUrl = flvUrl;
		mThumbnailUrl = thumbnailUrl;
	}

	public List<Rendition> getRenditions() {
		return mRenditions;
	}

	public String getFlvUrl() {
		return mFlvUrl;
	}

	public String getThumbnailURL() {
		return mThumbnailUrl;
	}
}
