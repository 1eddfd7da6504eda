/*
 * Wraps a stream and keeps a running count of the bytes that pass through it; the count is
 * volatile, so getProgress may be read from another thread than the one reading.
 */
package se.evrato.communicator;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped through it.
 */
public class ProgressInputStream extends FilterInputStream {

	private volatile long mProgress = 0;

	public ProgressInputStream(InputStream in) {
		super(in);
	}

	public long getProgress() {
		return mProgress;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// -1 marks the end of the stream and adds nothing.
		if (b != -1) {
			mProgress++;
		}
		return b;
	}

	// read(byte[]) comes through here as well.
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int n = super.read(buffer, offset, count);
		if (n > 0) {
			mProgress += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		// skip may return fewer than n, or 0; only what was actually skipped is counted.
		mProgress += skipped;
		return skipped;
	}
}
