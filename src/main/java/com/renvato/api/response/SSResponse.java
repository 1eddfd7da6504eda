/*
 * Base for AppDataResponse and PostCommentResponse; it adds nothing to BasicResponse except a
 * serial version id.
 */
package com.renvato.api.response;

import se.evrato.communicator.response.BasicResponse;

public class SSResponse extends BasicResponse {
	private static final long serialVersionUID = 4587145582177743970L;
}
