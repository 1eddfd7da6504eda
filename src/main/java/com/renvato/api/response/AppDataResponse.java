/*
 * Response holding one value, the software version, which is read from an HTML page rather than
 * from JSON.
 */
package com.renvato.api.response;

import java.io.Serializable;

import se.evrato.communicator.annotiations.HtmlProperty;

public class AppDataResponse extends SSResponse implements Serializable {
	private static final long serialVersionUID = -1606672011047303213L;
	/**
	 * The selector and TEXT type point at the text of the element that matches
	 * dd[itemprop=softwareVersion].
	 */
	@HtmlProperty(selector = "dd[itemprop=softwareVersion]", type = HtmlProperty.Type.TEXT)
	private String mSoftwareVersion;
	
	public String getSoftwareVersion() {
		return mSoftwareVersion;
	}
}
