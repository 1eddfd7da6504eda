/*
 * Downloads HTTP bodies into a cache directory and hands back FileResponse objects. Each URL maps
 * to a file name by hashing its URL-encoded form together with the API version, so isURLCached,
 * getAbsolutePathForUrl, prepareBundledFiles and parse agree on where a URL's file lives.
 * prepareBundledFiles can seed that directory from app assets before any request, after which
 * parse finds the file and skips the download. parse turns each caught failure into a FileResponse
 * carrying the error instead of throwing.
 */
package se.evrato.communicator.responseparser;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.renvato.api.model.Event;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.response.FileResponse;
import se.evrato.util.LogUtil;

public class FileResponseParser implements ResponseParser {

    private static final String TAG = "exampleapp";

    private final File mDir;
    private String mLocalBundleDir;
    /**
     * When true, parse rejects a file shorter than the Content-Length header.
     */
    private boolean mValidateSize;
    /**
     * Static, so each constructor call overwrites it for every parser and for static urlToFileName
     * calls; a ProcessedBitmapResponseParser sets it to 1. Changing it changes every cache file
     * name, so earlier files are no longer found.
     */
    private static int mApiVersion = 0;

    public static class IoUtils {

        private static final int BUFFER_SIZE = 2048;

        private IoUtils() {
        }

        /**
         * Copies in chunks of up to 2048 bytes and returns the byte count; both streams are closed
         * in the finally block even when a read or write throws, so the caller must not reuse
         * them.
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
            }
            finally {
                out.close();
                in.close();
            }
            return count;
        }
    }

    public FileResponseParser(File dstDir, String localBundledDir, boolean validateSize, int apiVersion) {
        this.mDir = dstDir;
        this.mLocalBundleDir = localBundledDir;
        this.mValidateSize = validateSize;
        mApiVersion = apiVersion;
    }

    File getDir() {
        return mDir;
    }

    String getLocalBundleDir() {
        return mLocalBundleDir;
    }

    public boolean isURLCached(String url) {
        boolean cached = false;
        try {
            // Only tests that the file exists; UTF-8 is always supported in Java, so the catch is
            // not expected to run.
            cached = new File(mDir, urlToFileName(url)).exists();
        } catch (UnsupportedEncodingException e) {
            // Ignore them
        }
        return cached;
    }

    /**
     * Returns where parse would store the URL's file, whether or not it exists yet.
     */
    public File getAbsolutePathForUrl(String url) {
        File file;
        try {
            file = new File(mDir, urlToFileName(url));
        } catch (UnsupportedEncodingException e) {
            file = new File("");
        }
        return file;
    }

    public void prepareBundledFiles(Context ctx, List<Event> events) {
        AssetManager am = ctx.getAssets();
        List<String> bundledFiles;
        try {
            // If the bundle directory cannot be listed, nothing is copied.
            bundledFiles = Arrays.asList(am.list(mLocalBundleDir));
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        List<String> urls = new ArrayList<String>();
        // Each event contributes its background and foreground URL.
        for (Event event : events) {
            urls.add(event.getBgFormatted());
            urls.add(event.getFgFormatted());
        }
        for (String url : urls) {
            if (isURLCached(url)) {
                LogUtil.d(TAG, "Url: " + url + " is cached");
                continue;
            }
            final String[] splitUrl = url.split("/");
            if (splitUrl.length > 0) {
                String assetFile = splitUrl[splitUrl.length - 1];
                try {
                    if (bundledFiles.contains(assetFile)) {
                        LogUtil.d(TAG, "Url: " + url + " is bundled copy to cache");

                        // Stored under the hashed name, so a later parse of the same URL is a
                        // cache hit; copy failures are only printed and the loop goes on.
                        copyAssetToCache(ctx, urlToFileName(url), assetFile);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void copyAssetToCache(Context ctx, String dstFileName, String assetFileName) throws IOException {
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        // AssetManager.openFd works only for assets stored uncompressed in the package; otherwise
        // it throws an IOException that the caller prints.
        AssetFileDescriptor openFd = ctx.getAssets().openFd(mLocalBundleDir + "/" + assetFileName);
        InputStream in = openFd.createInputStream();
        File dst = new File(mDir, dstFileName);
        OutputStream out = new FileOutputStream(dst);

        IoUtils.copy(in, out);
    }

    public static String urlToFileName(String url) throws UnsupportedEncodingException {
        String name = URLEncoder.encode(url + "api:" + Integer.toString(mApiVersion), "utf-8");
        return Integer.toString(name.hashCode());
    }

    @Override
    public <T> T parse(final Request<T> req, final HttpResponse response) {
        try {
            if (!mDir.exists()) {
                mDir.mkdirs();
            }
            // The key is the full request URI, so the same URL with another query string gets its
            // own file.
            String fileName = urlToFileName(req.getHttpUriRequest().getURI().toString());
            File dst = new File(mDir, fileName);
            // On a cache hit the response body is not stored; it is consumed, so that its
            // connection goes back to the pool.
            if (dst.exists()) {
                LogUtil.d(TAG, "File " + dst.toString() + " exists, no download");
                response.getEntity().consumeContent();
                return (T) new FileResponse(dst);
            }
            long start = System.currentTimeMillis();
            LogUtil.d(TAG, "Download begining");
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
            try {
                response.getEntity().writeTo(out);
            } catch (IOException e) {
                // A download broken off is deleted too, for the same reason as below.
                out.close();
                dst.delete();
                throw e;
            }
            out.flush();
            out.close();

            // Example: a header of 5000 with a 4200-byte file deletes the file and throws, which
            // the catch below turns into an error response; a file at or above the header length
            // passes, and a missing header skips the check.
            if (mValidateSize) {
                Header header = response.getFirstHeader("Content-Length");
                if (header != null) {
                    Long contentLength = Long.valueOf(header.getValue());
                    if (contentLength > dst.length()) {
                        if (dst.exists()) {
                            dst.delete();
                        }
                        throw new RuntimeException("Content-Length did not match file size");
                    }
                }
            }
            long end = System.currentTimeMillis();
            // Integer division: a 900 ms download logs 0 sec.
            LogUtil.d(TAG, "Download ready in" + (end - start) / 1000 + " sec");

            LogUtil.d(TAG, "File: " + dst.getAbsolutePath() + " with size: " + dst.length());

            return (T) new FileResponse(dst);

        } catch (final FileNotFoundException e) {
            // Each catch returns the same kind of error response, so isOk is false and no
            // exception leaves parse; the RuntimeException catch also covers the size mismatch and
            // a missing entity.
            return (T) new FileResponse(e);
        } catch (final IllegalStateException e) {
            return (T) new FileResponse(e);
        } catch (final IOException e) {
            return (T) new FileResponse(e);
        } catch (final RuntimeException e) {
            return (T) new FileResponse(e);
        }
    }

}
