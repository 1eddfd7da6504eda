/*
 * List response whose items are LiveStory objects; it adds no members of its own.
 */
package com.renvato.api.response;

import com.renvato.api.model.LiveStory;

public class LiveStoriesResponse extends BaseListResponse<LiveStory> {
	private static final long serialVersionUID = -1888157433685575953L;
}
