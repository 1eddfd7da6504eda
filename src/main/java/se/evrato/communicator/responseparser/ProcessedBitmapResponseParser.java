/*
 * Caches downloaded images under the same hashed names as FileResponseParser, but refuses non-200
 * answers. When bitmap processors are set, it decodes the image, runs each processor in list order
 * on the previous one's output and saves the result as PNG. With no processors the body bytes are
 * written unchanged. Each caught I/O or state failure comes back as a FileResponse holding the
 * error.
 */
package se.evrato.communicator.responseparser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvato.app.graphics.BitmapProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;

import se.evrato.communicator.request.Request;
import se.evrato.communicator.response.FileResponse;
import se.evrato.util.LogUtil;

public class ProcessedBitmapResponseParser extends FileResponseParser {

	private static final String TAG = "exampleapp";

	private List<BitmapProcessor> mBitmapProcessors = Collections.emptyList();

	public static class IoUtils {

		private static final int BUFFER_SIZE = 2048;

		private IoUtils() {
		}

		/**
		 * Copies in chunks of up to 2048 bytes, returns the byte count and closes both streams
		 * even when a read or write fails.
		 */
		public static int copy(InputStream input, OutputStream output) throws IOException {

			byte[] buffer = new byte[BUFFER_SIZE];
			BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
			BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
			int count = 0, n = 0;
			try {
				while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
					out.write(buffer, 0, n);
					count += n;
				}
				out.flush();
			} finally {
				out.close();
				in.close();
			}
			return count;
		}
	}

	public ProcessedBitmapResponseParser(File dstDir, String localBundledDir, BitmapProcessor... processor) {
		// Passes validateSize true, but this parse never reads it, so no Content-Length check
		// happens here; the API version 1 goes into the shared static field and so affects every
		// parser's file names.
		super(dstDir, localBundledDir, true, 1);
		this.mBitmapProcessors = Arrays.asList(processor);
	}

	public void setBitmapProcessors(BitmapProcessor... processor) {
		// Replaces the whole list; a call with no arguments restores raw saving.
		this.mBitmapProcessors = Arrays.asList(processor);
	}

	@Override
	public <T> T parse(final Request<T> req, final HttpResponse response) {
		File dir = getDir();
		try {
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String fileName = urlToFileName(req.getHttpUriRequest().getURI().toString());
			File dst = new File(dir, fileName);
			// On a cache hit the response body is not stored; it is consumed, so that its
			// connection goes back to the pool.
			if (dst.exists()) {
				LogUtil.d(TAG, "File " + dst.toString() + " exists, no download");
				response.getEntity().consumeContent();
				return (T) new FileResponse(dst);
			}
			// An error answer is not the image, so it is not stored as one.
			if (response.getStatusLine().getStatusCode() != 200) {
				response.getEntity().consumeContent();
				throw new IOException("Server answered " + response.getStatusLine());
			}
			final OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
			try {
				if (!mBitmapProcessors.isEmpty()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// ARGB_8888 keeps full colour and alpha for the processors.
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent(), null, options);
					if (bitmap == null) {
						response.getEntity().consumeContent();
						throw new IOException("The answer is not an image");
					}
					for (BitmapProcessor bitmapProcessor : mBitmapProcessors) {
						Bitmap processed = bitmapProcessor.process(bitmap);
						// A processor may return its input or a new bitmap; only a replaced input
						// is recycled. With processor A returning a copy and B returning its
						// input, the original is recycled after A and A's copy is kept.
						if (bitmap != processed) {
							bitmap.recycle();
						}
						bitmap = processed;
					}
					// PNG is lossless, so Android ignores the quality value 80.
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				} else {
					response.getEntity().writeTo(out);
				}
			} catch (IOException e) {
				// A download broken off or an answer that does not decode leaves no file that a
				// later call would take for cached.
				out.close();
				dst.delete();
				throw e;
			}
			out.flush();
			out.close();
			LogUtil.d(TAG, "File: " + dst.getAbsolutePath() + " with size: " + dst.length());

			return (T) new FileResponse(dst);
		} catch (final FileNotFoundException e) {
			return (T) new FileResponse(e);
		} catch (final IllegalStateException e) {
			return (T) new FileResponse(e);
		} catch (final IOException e) {
			return (T) new FileResponse(e);
		}
	}

}
