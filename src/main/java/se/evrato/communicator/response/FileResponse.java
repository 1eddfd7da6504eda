/*
 * Result of a file download: a local file with SUCCESS, a bare Status, or a caught error.
 */
package se.evrato.communicator.response;

import java.io.File;

public class FileResponse extends BasicResponse {
	private static final long serialVersionUID = -1696092356349428240L;
	private File mFile;
	private Status mStatus;
	private final Throwable error;

	/**
	 * Leaves the status null, so isOk is false and getStatus returns null.
	 */
	public FileResponse(final Throwable err) {
		this.error = err;
	}

	public FileResponse(final File file) {
		this.mFile = file;
		this.mStatus = Status.SUCCESS;
		this.error = null;
	}

	public FileResponse(final Status status) {
		this.mStatus = status;
		this.error = null;
	}

	@Override
	public boolean isOk() {
		// Ignores the HTTP status code that the base class keeps.
		return this.error == null && this.mStatus == Status.SUCCESS;
	}

	public Status getStatus() {
		return mStatus;
	}

	public Throwable getError() {
		return this.error;
	}

	public File getFile() {
		return mFile;
	}

}
