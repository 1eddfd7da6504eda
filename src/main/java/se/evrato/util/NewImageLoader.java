/*
 * Loads images into ImageViews, looking first in an in-memory LRU cache, then in a file cache on
 * external storage, and finally over HTTP. The Loader builder gathers options and hands them to a
 * lazily created singleton whose load either shows a cached bitmap at once or shows a default
 * image and queues a QueueItem. loadNext takes one item at a time, from the primary queue first
 * and otherwise the newest preload, and runs the single shared LoaderRunnable on a one-thread
 * executor. When the runnable finishes it posts to mCallbackHandler, and onImageLoaded then fills
 * the cache, view and listener, clears mIsLoading and calls loadNext again.
 */
package se.evrato.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.renvato.RedBullApplication;
import com.renvato.app.graphics.BitmapProcessor;
import com.renvato.app.util.Device;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NewImageLoader {

	static final String TAG = NewImageLoader.class.getSimpleName();

	private final static boolean DEBUG = true;

	/**
	 * Number of files in the disk cache above which cleanCacheDirectory deletes the oldest share.
	 */
	protected final static int PERSIST_LIMIT = 300;

	/**
	 * Share of files removed on cleanup: with 400 files, (int)(400 * 0.3) = 120 files, the oldest
	 * by last-modified time, are deleted.
	 */
	private static final float FRACTION_TO_REMOVE_ON_CLEAN = 0.3f;
	/**
	 * Used as both the connect and the read timeout, in milliseconds, so six seconds each.
	 */
	private static final int CONNECT_AND_READ_TIMEOUT = 6 * 1000;
	/**
	 * Size in bytes of the download read buffer and of the BufferedOutputStream wrapped around the
	 * byte array.
	 */
	private static final int IO_BUFFER_SIZE = 1024 * 4;

	/**
	 * Largest number of bitmaps CacheMap holds before it evicts the least recently used one.
	 */
	private static final int CACHE_LIMIT = 60;

	/**
	 * Decoded default resource and its id, so setImageResource decodes a resource only when the
	 * requested id changes.
	 */
	private Bitmap mDefaultImageBitmap;
	private int mDefaultImageResource;

	/**
	 * Static so isImageFileNamePersisted and the runnable can resolve cache file names; the
	 * constructor sets it.
	 */
	private static File sStorageDir;
	private final File mOldStorageDir;
	private final CacheMap mBitmapCache;
	/**
	 * mQueue holds requests for views in arrival order; mQueueSecondary holds preload requests and
	 * never grows past six items.
	 */
	private final LinkedList<QueueItem> mQueue;
	private final LinkedList<QueueItem> mQueueSecondary;
	/**
	 * A single thread means at most one run of the shared LoaderRunnable at a time, which its
	 * reused fields depend on.
	 */
	private final Executor mExecutor;
	/**
	 * Set when loadNext hands an item to the runnable and cleared in onImageLoaded, so loadNext
	 * never reuses the runnable while a load is in flight.
	 */
	private boolean mIsLoading;

	/**
	 * One instance for every load; its queueItem and status fields carry each result back to
	 * onImageLoaded.
	 */
	private LoaderRunnable mLoaderRunnable;

	private static NewImageLoader sInstance;

	private NewImageLoader(String packageName) {
		// Image files live in the package's cache folder under Android/data on external storage.
		sStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/cache");
		mOldStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + packageName);
		mBitmapCache = new CacheMap();
		mQueue = new LinkedList<NewImageLoader.QueueItem>();
		mQueueSecondary = new LinkedList<NewImageLoader.QueueItem>();
		mExecutor = Executors.newSingleThreadExecutor();
		mLoaderRunnable = new LoaderRunnable();

		try {
			sStorageDir.mkdirs();
			// The .nomedia marker tells the media scanner to skip this package folder; only an
			// IOException from creating it is caught and logged.
			File nomediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/.nomedia");
			nomediaFile.createNewFile();
		} catch (IOException e1) {
			LogUtil.e(TAG, "Failed creating .nomedia file");
		}

		// Cleanup runs on its own thread, so construction does not wait on disk deletion.
		cleanCacheDirectory(sStorageDir, mOldStorageDir);
	}

	// Cleans the file cache on a background thread
	private static void cleanCacheDirectory(final File storageDirectory, final File oldStorageDirectory) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Remove files left in the old storage location
				File[] oldFiles = oldStorageDirectory.listFiles();
				if (oldFiles != null) {
					for (File oldFile : oldFiles) {
						// File.delete removes only files and empty directories, so the delete of
						// the directory itself succeeds only after all of its entries are gone.
						oldFile.delete();
					}
				}
				oldStorageDirectory.delete();

				// Remove the least recently used files when the limit is exceeded
				File[] files = storageDirectory.listFiles();
				// With 300 files or fewer nothing is removed.
				if (files != null && files.length > PERSIST_LIMIT) {
					// Sorts ascending by last-modified time. readImage touches each file it reads,
					// so recently used files sort last and the front of the array is least
					// recently used.
					Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							long l = lhs.lastModified();
							long r = rhs.lastModified();
							return l < r ? -1 : (l == r ? 0 : 1);
						}
					});
					int toRemove = (int) (files.length * FRACTION_TO_REMOVE_ON_CLEAN);
					for (int i = 0; i < toRemove; i++) {
						files[i].delete();
					}
				}
			}
		}).start();
	}

	/**
	 * Escapes only spaces, e.g. "a b.jpg" becomes "a%20b.jpg"; null passes through.
	 */
	private static String processImageUrl(String url) {
		return url == null ? null : url.replaceAll(" ", "%20");
	}

	/**
	 * A null URL shows the default image and returns without queuing or calling the listener.
	 * Otherwise a memory hit is delivered at once, and a miss shows the default image and queues
	 * the request.
	 */
	private void load(ImageView imageView, String imageUrl, int defaultImageResource, Drawable defaultImageDrawable, int inSampleSize, EventListener eventListener, boolean cache,
			boolean persist, boolean onlyReadFromExternalStorage, String preloadUrl, boolean forceJpg, boolean forcePng, Animation inAnimation, BitmapProcessor... processors) {

		if (imageUrl == null) {
			if (imageView != null) {
				// Default priority: the drawable, then the resource id, then an empty image.
				if (defaultImageDrawable != null) {
					setImageDrawable(imageView, defaultImageDrawable);
				} else if (defaultImageResource != 0) {
					setImageResource(imageView, defaultImageResource);
				} else {
					setImageBitmap(imageView, null, null);
				}
			}
			return;
		}

		if (imageView != null) {
			// The tag is set before queuing so QueueItem captures it; at delivery setImageBitmap
			// compares it to the view's current tag, so a view since re-tagged with another URL
			// ignores the older bitmap.
			imageView.setTag(imageUrl);
		}

		final String cacheKey = getCacheKey(imageUrl, processors);

		if (cache && mBitmapCache.containsKey(cacheKey)) {
			if (imageView != null) {
				setImageBitmap(imageView, mBitmapCache.get(cacheKey), null);

				if (eventListener != null) {
					eventListener.onFinished(imageView, imageUrl, mBitmapCache.get(cacheKey));
				}

				// Preload next
				if (preloadUrl != null) {
					// The preload is a recursive load with no view and no preload URL of its own,
					// so it cannot chain further; it shares the listener, which therefore also
					// receives callbacks for the preload URL.
					load(null, preloadUrl, defaultImageResource, defaultImageDrawable, inSampleSize, eventListener, cache, persist, onlyReadFromExternalStorage, null, forceJpg, forcePng,
							inAnimation, processors);
				}
			} else if (eventListener != null) {
				// Without a view the listener still receives the cached bitmap.
				eventListener.onFinished(null, imageUrl, mBitmapCache.get(cacheKey));
			}
		} else {

			// Display default image

			if (imageView != null) {
				if (defaultImageDrawable != null) {
					setImageDrawable(imageView, defaultImageDrawable);
				} else if (defaultImageResource != 0) {
					setImageResource(imageView, defaultImageResource);
				} else {
					setImageBitmap(imageView, null, null);
				}
			}

			queue(imageView, imageUrl, cache, persist, inSampleSize, eventListener, onlyReadFromExternalStorage, preloadUrl, forceJpg, forcePng, inAnimation, processors);

			if (eventListener != null) {
				// Called after queuing in every miss, even when the file cache rather than the
				// network will serve the item.
				eventListener.onDownloadStarted();
			}
		}

	}

	private void setImageBitmap(ImageView iv, Bitmap bm, Object tag) {
		setImageBitmap(iv, bm, tag, null);
	}

	/**
	 * A null tag skips the check; otherwise the bitmap is applied only if the view still carries
	 * the tag captured at queue time.
	 */
	private void setImageBitmap(ImageView iv, Bitmap bm, Object tag, Animation inAnimation) {
		// If tag == null, no tag exists on image view
		if (tag == null || tag.equals(iv.getTag())) {
			iv.setImageBitmap(bm);

			// Stops an animation left from an earlier delivery before the new one may start.
			iv.clearAnimation();

			int[] xy = new int[] { -1, -1 };
			iv.getLocationInWindow(xy);

			// Only animate if the view is within the screen bounds
			if (inAnimation != null && xy[0] > 0 && xy[0] < Device.getDevice().getScreenWidth() && xy[1] > 0 && xy[1] < Device.getDevice().getScreenHeight()) {

				// Animates only when the view's top-left corner lies strictly inside the screen,
				// so a view at x = 0 is shown without animation.
				iv.startAnimation(inAnimation);
			}
		}
	}

	/**
	 * An id of -1 shows nothing. Any other id is decoded once and reused until a different id is
	 * requested, which decodes again and replaces mDefaultImageBitmap.
	 */
	private void setImageResource(ImageView iv, int resId) {
		if (resId == -1) {
			// No image, show empty
			iv.setImageBitmap(null);
		} else {
			if (mDefaultImageResource != resId) {
				mDefaultImageBitmap = BitmapFactory.decodeResource(iv.getResources(), resId);
				mDefaultImageResource = resId;
			}
			iv.setImageBitmap(mDefaultImageBitmap);
		}
	}

	private void setImageDrawable(ImageView iv, Drawable drawable) {
		iv.setImageDrawable(drawable);
	}

	private static boolean isImageFileNamePersisted(String filename) {
		return (new File(sStorageDir, filename).exists());
	}

	/**
	 * Removes at most one pending primary item, matched by view when one is given and otherwise by
	 * URL, then appends the new item. The secondary queue is not searched.
	 */
	public void queue(ImageView imageView, String imageUrl, boolean cache, boolean persist, int inSampleSize, EventListener eventListener, boolean onlyReadFromExternalStorage,
			String preloadUrl, boolean forceJpg, boolean forcePng, Animation inAnimation, BitmapProcessor... processors) {

		// Remove an earlier queued item for the same view or url
		Iterator<QueueItem> i = mQueue.iterator();
		if (imageView != null) {
			while (i.hasNext()) {
				if (imageView.equals(i.next().imageView)) {
					i.remove();
					break;
				}
			}
		} else if (imageUrl != null) {
			while (i.hasNext()) {
				if (imageUrl.equals(i.next().imageUrl)) {
					i.remove();
					break;
				}
			}
		}

		if (preloadUrl != null) {
			// Trim secondary queue
			while (mQueueSecondary.size() > 5) {
				mQueueSecondary.removeFirst();
			}

			QueueItem preloadQueueItem = new QueueItem(null, preloadUrl, inSampleSize, cache, persist, preloadUrl, eventListener, onlyReadFromExternalStorage, forceJpg, forcePng,
					inAnimation, processors);
			mQueueSecondary.add(preloadQueueItem); // Add to queue
		}

		// Add to queue
		mQueue.add(new QueueItem(imageView, imageUrl, inSampleSize, cache, persist, imageUrl, eventListener, onlyReadFromExternalStorage, forceJpg, forcePng, inAnimation, processors));

		// Starts immediately if idle; otherwise the item waits until onImageLoaded calls loadNext.
		loadNext();
	}

	/**
	 * Drops only pending items; a load already in the runnable still completes and delivers.
	 */
	public void clearQueue() {
		mQueue.clear();
		mQueueSecondary.clear();
	}

	/**
	 * Drops the map's references only; files on disk are untouched.
	 */
	public void flushCache() {
		if (!mBitmapCache.isEmpty()) {
			if (DEBUG)
				LogUtil.d(TAG, "Flushing cache from " + mBitmapCache.size() + " bitmaps.");
			mBitmapCache.clear();
		}
	}

	/**
	 * Disconnects the connection in flight, if any. downloadImage's finally block still posts to
	 * the Handler, so mIsLoading is reset.
	 */
	public void cancel() {
		clearQueue();
		if (mLoaderRunnable != null) {
			mLoaderRunnable.disconnect();
		}
	}

	private void loadNext() {

		if (!mIsLoading && (!mQueue.isEmpty() || !mQueueSecondary.isEmpty())) {
			mIsLoading = true;

			QueueItem queueItem;

			// Prioritize primary queue
			if (!mQueue.isEmpty()) {
				queueItem = mQueue.removeFirst();
			} else {
				// Preloads are served newest first, the opposite order to the primary queue.
				queueItem = mQueueSecondary.removeLast(); // Take the most recently queued preload
			}

			final String cacheKey = getCacheKey(queueItem.imageUrl, queueItem.processors);

			// Checked again because an equal request, such as the same URL queued for another
			// view, may have filled the cache while this item waited. A hit is delivered
			// synchronously and the method recurses to the next item.
			if (queueItem.cache && mBitmapCache.containsKey(cacheKey)) {
				if (queueItem.imageView != null) {
					setImageBitmap(queueItem.imageView, mBitmapCache.get(cacheKey), queueItem.tag);

					if (queueItem.eventListener != null) {
						queueItem.eventListener.onFinished(queueItem.imageView, queueItem.imageUrl, mBitmapCache.get(cacheKey));
					}
				} else if (queueItem.eventListener != null) {
					queueItem.eventListener.onFinished(null, queueItem.imageUrl, mBitmapCache.get(cacheKey));
				}

				mIsLoading = false;
				loadNext(); // Load next
			} else {
				// setQueueItem resets the runnable's fields. mIsLoading guarantees that the
				// previous run has already posted and been handled.
				mLoaderRunnable.setQueueItem(queueItem);
				mExecutor.execute(mLoaderRunnable);
			}
		}
	}

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs the
	 * loader, so onImageLoaded runs there. The message carries nothing; only its arrival matters.
	 */
	private final Handler mCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onImageLoaded();
		}
	};

	private void onImageLoaded() {

		if (mLoaderRunnable != null) {

			QueueItem queueItem = mLoaderRunnable.queueItem;

			switch (mLoaderRunnable.status) {
			case LoaderRunnable.STATUS_OK:
				if (queueItem.bitmap != null) {
					if (queueItem.cache) {
						final String cacheKey = getCacheKey(queueItem.imageUrl, queueItem.processors);
						// The memory cache is written only here, under the same key that load and
						// loadNext look up.
						mBitmapCache.put(cacheKey, queueItem.bitmap);
					}
					if (queueItem.imageView != null) {
						// The in-animation is used only for fresh loads, never for cache hits.
						setImageBitmap(queueItem.imageView, queueItem.bitmap, queueItem.tag, queueItem.animation);
					}
				}
				if (queueItem.eventListener != null) {
					queueItem.eventListener.onFinished(queueItem.imageView, queueItem.imageUrl, queueItem.bitmap);
				}
				break;
			case LoaderRunnable.STATUS_ERROR:
				if (queueItem.eventListener != null) {
					queueItem.eventListener.onDownloadError();
				}
				break;
			case LoaderRunnable.STATUS_OUT_OF_MEMORY:
				// Frees cached bitmaps for later loads; the listener sees the same onDownloadError
				// as for other failures.
				flushCache();
				if (queueItem.eventListener != null) {
					queueItem.eventListener.onDownloadError();
				}
				break;
			case LoaderRunnable.STATUS_NO_NETWORK_TRAFFIC_ALLOWED:
				if (queueItem.eventListener != null) {
					queueItem.eventListener.onDownloadError();
				}
				break;
			case LoaderRunnable.STATUS_DECODE_FAILED:
				if (queueItem.eventListener != null) {
					queueItem.eventListener.onDecodeFailed();
				}
			}
		}

		// Next!
		mIsLoading = false;
		// Reached after every status, even with no listener, so the queue keeps moving.
		loadNext();

	}

	/**
	 * Runs on the executor thread. It reads the persisted file when one exists, otherwise
	 * downloads, and each path ends by posting one empty message to mCallbackHandler.
	 */
	private class LoaderRunnable implements Runnable {

		/**
		 * Outcome codes read by onImageLoaded's switch.
		 */
		public static final int STATUS_OK = 0x0;
		public static final int STATUS_ERROR = 0x1;
		public static final int STATUS_DECODE_FAILED = 0x2;
		public static final int STATUS_OUT_OF_MEMORY = 0x3;
		public static final int STATUS_NO_NETWORK_TRAFFIC_ALLOWED = 0x4;

		public QueueItem queueItem;
		public int status;
		/**
		 * Reused across loads. cleanup resets inSampleSize to 1, and only downloadImage sets it
		 * from the item, so file reads decode at the stored size.
		 */
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		private HttpURLConnection mHttpURLConnection;

		// Non persistent
		Bitmap bitmap;

		// Persistence
		File file;
		FileOutputStream fos;
		FileInputStream fis;

		public LoaderRunnable() {
			// These flags let the system reclaim decoded pixel memory and re-decode from the kept
			// input on platform versions that honor them.
			bitmapOptions.inInputShareable = true;
			bitmapOptions.inPurgeable = true;
		}

		public void setQueueItem(QueueItem queueItem) {
			cleanup();
			this.queueItem = queueItem;
		}

		private void cleanup() {
			status = STATUS_OK;
			bitmapOptions.inSampleSize = 1;
			bitmap = null;
			file = null;
			fos = null;
			fis = null;
		}

		@Override
		public void run() {

			// persist guarantees filename is set, since QueueItem computes it only when
			// persisting.
			if (queueItem.persist && isImageFileNamePersisted(queueItem.filename)) {
				readImage();
			} else {
				if (!queueItem.onlyReadFromExternalStorage) {
					downloadImage();
				} else {
					status = STATUS_NO_NETWORK_TRAFFIC_ALLOWED;
					mCallbackHandler.sendEmptyMessage(0);
					if (DEBUG)
						LogUtil.w(TAG, "NO_NETWORK_TRAFFIC_ALLOWED");
				}
			}

		}

		private void readImage() {
			try {
				file = new File(sStorageDir.getAbsolutePath() + "/" + queueItem.filename);
				// Refreshes the timestamp so cleanCacheDirectory treats this file as recently
				// used.
				file.setLastModified(System.currentTimeMillis());
				fis = new FileInputStream(file);
				bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bitmapOptions);
				fis.close();

				// A null decode, from an unreadable or corrupt file, falls back to a download,
				// which rewrites the file because persist is set.
				if (bitmap != null) {
					status = STATUS_OK;
					queueItem.bitmap = bitmap;
					mCallbackHandler.sendEmptyMessage(0);
				} else {
					downloadImage();
				}
			} catch (OutOfMemoryError oome) {
				status = STATUS_OUT_OF_MEMORY;
				if (DEBUG)
					LogUtil.d(TAG, "Read failed, OutOfMemoryError: " + oome.getMessage());
				mCallbackHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				status = STATUS_ERROR;
				if (DEBUG)
					LogUtil.d(TAG, "Read failed: " + e.getMessage());
				mCallbackHandler.sendEmptyMessage(0);
			}
		}

		/**
		 * Write failures are only logged; status stays OK, so the downloaded bitmap is still
		 * delivered and cached.
		 */
		private void saveImage() {
			if (DEBUG)
				LogUtil.d(TAG, "Saving " + queueItem.filename);

			try {
				// Recreates the directory in case it was removed after construction.
				sStorageDir.mkdirs();

				file = new File(sStorageDir, queueItem.filename);
				fos = new FileOutputStream(file);

				// Quality 85 applies to JPEG; the PNG format is lossless and ignores it.
				queueItem.bitmap.compress(queueItem.isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, fos);

				if (DEBUG)
					LogUtil.d(TAG, "File written");

			} catch (Throwable t) {
				LogUtil.e(TAG, "Failed writing file " + queueItem.filename);
			} finally {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Reads the whole response into memory, decodes it with the item's sample size, runs the
		 * processors, and persists the processed result.
		 */
		private void downloadImage() {
			InputStream stream = null;
			BufferedOutputStream outputStream = null;

			try {
				if (DEBUG)
					LogUtil.d(TAG, "Downloading: " + queueItem.imageUrl);

				mHttpURLConnection = (HttpURLConnection) new URL(queueItem.imageUrl).openConnection();

				mHttpURLConnection.setDoInput(true);
				mHttpURLConnection.setConnectTimeout(CONNECT_AND_READ_TIMEOUT);
				mHttpURLConnection.setReadTimeout(CONNECT_AND_READ_TIMEOUT);

				// A sample size of 2 yields half the width and height, a quarter of the pixels.
				bitmapOptions.inSampleSize = queueItem.inSampleSize;

				stream = mHttpURLConnection.getInputStream();
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				outputStream = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);

				byte[] buffer = new byte[IO_BUFFER_SIZE];
				int numBytesRead;
				while (true) {
					numBytesRead = stream.read(buffer);
					if (numBytesRead == -1) {
						break;
					} else {
						outputStream.write(buffer, 0, numBytesRead);
					}
				}

				outputStream.flush();

				byte[] data = dataStream.toByteArray();

				// decodeByteArray returns null for data it cannot decode, which leads to
				// STATUS_DECODE_FAILED.
				queueItem.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);

				// Chains the processors, feeding each output to the next. When a processor returns
				// a new bitmap its input is recycled, so for A then B the decoded bitmap goes to A
				// and A's result goes to B.
				if (queueItem.processors != null) {
					Bitmap input = queueItem.bitmap;
					for (BitmapProcessor processor : queueItem.processors) {
						Bitmap output = processor.process(input);
						if (input != output) {
							input.recycle();
						}
						input = output;
					}
					queueItem.bitmap = input;
				}

				if (queueItem.bitmap == null) {
					status = STATUS_DECODE_FAILED;
					LogUtil.e(TAG, "    " + "STATUS_DECODE_FAILED: " + queueItem.imageUrl);
				} else {
					status = STATUS_OK;

					// The saved file holds the processed bitmap, and its name includes the
					// processors' keys, so each processing chain gets its own file.
					if (queueItem.persist) {
						saveImage();
					}
				}

			} catch (OutOfMemoryError oome) {
				status = STATUS_OUT_OF_MEMORY;
				if (DEBUG)
					LogUtil.d(TAG, "Download failed, OutOfMemoryError: " + oome.getMessage());
			} catch (Throwable t) {
				status = STATUS_ERROR;
				LogUtil.e(TAG, "Download failed, " + t.getMessage());
			} finally {

				if (stream != null) {
					try {
						stream.close();
					} catch (final IOException error) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}

				disconnect();
				// Posting in finally means onImageLoaded runs, and mIsLoading is reset, on success
				// and failure alike.
				mCallbackHandler.sendEmptyMessage(0);
			}
		}

		/**
		 * Also called from cancel on the caller's thread; clearing the field prevents a second
		 * disconnect.
		 */
		public void disconnect() {
			if (mHttpURLConnection != null) {
				mHttpURLConnection.disconnect();
				mHttpURLConnection = null;
			}
		}
	}

	/**
	 * Access-ordered (third argument true), so get moves an entry to the end. After each put,
	 * removeEldestEntry drops the least recently accessed entry once size exceeds 60; the 61st
	 * distinct put evicts one. containsKey does not change the order.
	 */
	private static final class CacheMap extends LinkedHashMap<String, Bitmap> {
		private static final long serialVersionUID = 5589439350962260725L;

		public CacheMap() {
			super(CACHE_LIMIT, 1.0f, true);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > CACHE_LIMIT;
		}
	}

	/**
	 * Cache hits call onFinished directly inside load or loadNext; other outcomes arrive through
	 * onImageLoaded on the Handler's thread.
	 */
	public interface EventListener {
		/**
		 * The download has started
		 */
		public void onDownloadStarted();

		/**
		 * The image has been loaded and, if there was an imageView, set to it
		 * 
		 * @param imageView
		 *            The ImageView or null if there wasn't any
		 * @param imageUrl
		 *            The image url
		 * @param bitmap
		 *            The bitmap or null if there could not be loaded for any
		 *            reason
		 */
		public void onFinished(ImageView imageView, String imageUrl, Bitmap bitmap);

		/**
		 * Decode failed
		 */
		public void onDecodeFailed();

		/**
		 * An error occurred when loading the image or no network traffic was
		 * allowed
		 */
		public void onDownloadError();
	}

	/**
	 * Routes every terminal callback to onDone, so a subclass that needs only completion overrides
	 * just that.
	 */
	public abstract static class EventAdapter implements EventListener {

		@Override
		public void onDownloadStarted() {
		}

		@Override
		public void onFinished(ImageView iv, String url, Bitmap bitmap) {
			onDone();
		}

		@Override
		public void onDecodeFailed() {
			onDone();
		}

		@Override
		public void onDownloadError() {
			onDone();
		}

		public void onDone() {
		}

	}

	/**
	 * Request builder whose setters return this for chaining. By default it neither caches nor
	 * persists and uses sample size 1; load() submits the request to the singleton.
	 */
	public static class Loader {

		private ImageView imageView = null;
		private String imageUrl = null;
		private int defaultImageResource = 0;
		private Drawable defaultImageDrawable = null;
		private int inSampleSize = 1;
		private boolean cache = false;
		private boolean persist = false;
		private EventListener eventListener = null;
		private boolean onlyReadFromExternalStorage = false;
		private String preloadUrl;
		private boolean forcePng = false;
		private boolean forceJpg = false;
		private BitmapProcessor[] processors;
		private Animation animation;

		public Loader() {
		}

		/**
		 * URLs passed in here go through processImageUrl.
		 */
		public Loader(ImageView imageView, String imageUrl) {
			this.imageView = imageView;
			this.imageUrl = processImageUrl(imageUrl);
		}

		public Loader setImageViewAndUrl(ImageView imageView, String imageUrl) {
			this.imageView = imageView;
			this.imageUrl = processImageUrl(imageUrl);
			return this;
		}

		public Loader setImageView(ImageView imageView) {
			this.imageView = imageView;
			return this;
		}

		public Loader setImageUrl(String imageUrl) {
			this.imageUrl = processImageUrl(imageUrl);
			return this;
		}

		/**
		 * Cache the bitmap in the primary bitmap cache
		 */
		public Loader cache() {
			this.cache = true;
			return this;
		}

		/**
		 * Persist the bitmap in the file cache
		 */
		public Loader persist() {
			this.persist = true;
			return this;
		}

		public Loader persist(boolean persist) {
			this.persist = persist;
			return this;
		}

		/**
		 * 0 means no default resource; -1 shows an empty image. A default drawable takes
		 * precedence when both are set.
		 */
		public Loader setDefaultImageResource(int defaultImageResource) {
			this.defaultImageResource = defaultImageResource;
			return this;
		}

		public Loader setDefaultImageDrawable(Drawable drawable) {
			this.defaultImageDrawable = drawable;
			return this;
		}

		public Loader setBitmapProcessors(BitmapProcessor... processors) {
			this.processors = processors;
			return this;
		}

		public Loader setInAnimation(Animation inAnimation) {
			this.animation = inAnimation;
			return this;
		}

		public Loader setInSampleSize(int inSampleSize) {
			this.inSampleSize = inSampleSize;
			return this;
		}

		public Loader setEventListener(EventListener eventListener) {
			this.eventListener = eventListener;
			return this;
		}

		public Loader onlyReadFromExternalStorage() {
			this.onlyReadFromExternalStorage = true;
			return this;
		}

		/**
		 * This URL is queued as a secondary item after the main request.
		 */
		public Loader setPreloadUrl(String preloadUrl) {
			this.preloadUrl = preloadUrl;
			return this;
		}

		/**
		 * forceJpg beats forcePng when both are set; see QueueItem.
		 */
		public Loader forceJpg() {
			this.forceJpg = true;
			return this;
		}

		public Loader forcePng() {
			this.forcePng = true;
			return this;
		}

		public void load() {
			if (NewImageLoader.sInstance == null) {
				// The first call creates the loader, which creates the directories, starts cleanup
				// and binds the Handler to this thread.
				NewImageLoader.sInstance = new NewImageLoader(RedBullApplication.PACKAGE_NAME);
			}
			NewImageLoader.sInstance.load(imageView, imageUrl, defaultImageResource, defaultImageDrawable, inSampleSize, eventListener, cache, persist, onlyReadFromExternalStorage, preloadUrl,
					forceJpg, forcePng, animation, processors);
		}
	}

	/**
	 * Holds a request's options plus a result slot: the worker sets bitmap, and onImageLoaded
	 * reads it.
	 */
	private static class QueueItem {
		public ImageView imageView;
		public String imageUrl;
		public int inSampleSize = 1;
		public boolean cache = false;
		public boolean persist = false;
		public EventListener eventListener = null;
		public Bitmap bitmap;
		public Object tag = null;
		public String filename;
		public boolean isPng;
		public boolean onlyReadFromExternalStorage;
		public BitmapProcessor[] processors;
		public Animation animation;

		public QueueItem(ImageView imageView, String imageUrl, int inSampleSize, boolean cache, boolean persist, String filename, EventListener eventListener, boolean onlyReadFromExternalStorage,
				boolean forceJpg, boolean forcePng, Animation animation, BitmapProcessor... processors) {
			this.imageView = imageView;
			this.imageUrl = imageUrl;
			this.isPng = !imageUrl.endsWith("jpg");
			// PNG when forcePng is set without forceJpg; otherwise PNG only for URLs ending in
			// "png". "x.jpg" with forcePng gives PNG, and "x.gif" gives JPEG.
			this.isPng = forcePng && !forceJpg ? true : imageUrl.endsWith("png");
			// Set only when persisting; the name is the cache key plus ".png" or ".jpg".
			this.filename = persist ? fileNameFromUrl(imageUrl, isPng, processors) : null;
			this.inSampleSize = inSampleSize;
			this.cache = cache;
			this.persist = persist;
			this.eventListener = eventListener;
			this.animation = animation;
			this.processors = processors;

			if (imageView != null) {
				// Captured now and compared at delivery to reject bitmaps for views re-tagged in
				// the meantime.
				this.tag = imageView.getTag();
			}

			this.onlyReadFromExternalStorage = onlyReadFromExternalStorage;
		}
	}

	/**
	 * The key is the decimal hashCode of the URL-encoded URL followed by each processor's key in
	 * order, so the same URL with a different processor chain or order gets another key. Two URLs
	 * whose hashes collide share a key.
	 */
	private static String getCacheKey(String imageUrl, BitmapProcessor... processors) {
		try {
			if (processors != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(URLEncoder.encode(imageUrl, "UTF-8").hashCode());
				for (BitmapProcessor processor : processors) {
					sb.append(processor.getCacheKey());
				}

				return sb.toString();
			} else {
				return String.valueOf(URLEncoder.encode(imageUrl, "UTF-8").hashCode());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static String fileNameFromUrl(String imageUrl, boolean isPng, BitmapProcessor[] processors) {
		// The same key as the memory cache plus an extension, so each processor chain maps to its
		// own file.
		return getCacheKey(imageUrl, processors) + (isPng ? ".png" : ".jpg");
	}

	/**
	 * Get the size in bytes of a bitmap.
	 * 
	 * @param bitmap
	 * @return size in bytes
	 */
	public static long getSizeInBytes(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT > 10) {
			return bitmap.getByteCount(); // API 12
		} else {
			// Bytes per row times rows, e.g. 400 bytes per row with 50 rows gives 20000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

}
