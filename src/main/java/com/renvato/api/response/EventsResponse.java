package com.renvato.api.response;

import com.renvato.api.model.Event;

/**
 * A list of Event items. It adds no members to BaseListResponse.
 */
public class EventsResponse extends BaseListResponse<Event> {
	private static final long serialVersionUID = 2297861384415047117L;
}
