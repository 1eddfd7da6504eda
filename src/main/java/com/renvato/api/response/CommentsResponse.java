/*
 * List response whose items are Comment objects; it adds no members of its own.
 */
package com.renvato.api.response;

import com.renvato.api.model.Comment;

public class CommentsResponse extends BaseListResponse<Comment> {
	private static final long serialVersionUID = -1888157433685575953L;
}
