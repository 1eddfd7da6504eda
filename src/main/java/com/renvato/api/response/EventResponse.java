/*
 * Lets an Event be used directly as a response type, adding only a serial version id.
 */
package com.renvato.api.response;

import com.renvato.api.model.Event;

import java.io.Serializable;

public class EventResponse extends Event implements Serializable {
	private static final long serialVersionUID = 5144851980829989839L;
}
