/*
 * Downloads URLs to files under the app's external data directory on a fixed thread pool, and
 * reports progress, success and failure to a listener on the main thread. get turns the URL into a
 * file name, wraps the caller's listener in SameThreadListner and submits a FileLoader. FileLoader
 * streams the bytes to disk and fills one Result, which goes both to the listener and out through
 * the Future. A malformed URL skips the pool and yields an already finished ErrorFuture. The
 * storage directory is static and set by the constructor, so the static lookups rely on an
 * instance having been built first.
 */
package se.evrato.communicator;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FileDownloader {
    /**
     * Shared by all instances and reassigned by each constructor; imageFileName and
     * isImageUrlPersisted read it without an instance.
     */
    static private File sStorageDir;

    ExecutorService mExecutor;

    public FileDownloader(Context ctx) {
        // Default pool of two threads, so at most two downloads run at once and further ones
        // queue.
        this(ctx, 2);
    }

    public FileDownloader(Context ctx, int poolSize) {
        mExecutor = Executors.newFixedThreadPool(poolSize);
        final String packageName = ctx.getApplicationContext().getPackageName();
        // The path is <external storage>/Android/data/<package>/file_downloader; mkdirs creates
        // any missing parents and leaves an existing directory as it is.
        sStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/" + packageName + "/" + "file_downloader");
        sStorageDir.mkdirs();
    }

    public Future<Result> get(String url, Listener listener) {
        Future<Result> result;
        try {
            // The destination depends only on the URL, so fetching the same URL again writes to
            // the same file.
            final File dst = new File(sStorageDir, fileNameFromUrl(url));
            FileLoader callable = new FileLoader(url, dst, new SameThreadListner(listener));
            result = mExecutor.submit(callable);
        } catch (MalformedURLException e) {
            // Only a bad URL lands here; no listener callback fires, and the error is read from
            // the Result that the returned Future gives.
            result = new ErrorFuture(e);
        }
        return result;
    }

    /**
     * Gives the path that the file for this URL has or would have, whether or not it has been
     * downloaded.
     */
    public static String imageFileName(String url) {
        final File dst = new File(sStorageDir, fileNameFromUrl(url));
        return dst.getAbsolutePath();
    }

    public static boolean isImageUrlPersisted(String url) {
        final File dst = new File(sStorageDir, fileNameFromUrl(url));
        return dst.exists();
    }

    private static String fileNameFromUrl(String url) {
        return URLEncoder.encode(url);
    }

    /**
     * Outcome of one download: url and filePath are set when the loader is built, and error is set
     * only on failure, so a null error means success.
     */
    public static class Result {
        URL url;
        File filePath;
        Throwable error;

        public URL getUrl() {
            return url;
        }

        public File getFilePath() {
            return filePath;
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * A Future that is already complete, used when a download could not even start; it cannot be
     * cancelled, and both get methods return at once without blocking.
     */
    public static class ErrorFuture implements Future<Result> {

        private final Result result;

        public ErrorFuture(Throwable e) {
            final Result r = new Result();
            r.error = e;
            this.result = r;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Result get() throws InterruptedException,
                ExecutionException {

            return result;
        }

        @Override
        public Result get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException,
                TimeoutException {

            return result;
        }

    }

    public static class FileLoader implements Callable<Result> {

        private final URL url;
        private final File dst;
        private final Listener listener;
        private final Result result;

        private static final int IO_BUFFER_SIZE = 4 * 1024;

        /**
         * Parsing the URL here rather than in call lets get report a bad URL before anything is
         * submitted to the pool.
         */
        public FileLoader(String url, File dst, SameThreadListner listener) throws MalformedURLException {
            this.url = new URL(url);
            this.dst = dst;
            this.listener = listener;

            result = new Result();

            result.url = this.url;
            result.filePath = dst;
        }

        @Override
        public Result call() {

            InputStream in = null;
            OutputStream out = null;

            try {

                // This connection only supplies the content length; the bytes themselves are read
                // from a separate stream opened on the same URL below.
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                in = new BufferedInputStream(url.openStream());
                out = new FileOutputStream(dst);

                byte[] buffer = new byte[IO_BUFFER_SIZE];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    total += count;
                    // publishing progress update on UI thread; only a known length (chunked
                    // answers have none) gives a percentage
                    if (listener != null && lengthOfFile > 0) {
                        // total is a long, so total * 100 cannot overflow; e.g. 2048 of 8192 bytes
                        // gives 25.
                        listener.onProgress((int) ((total * 100) / lengthOfFile));
                    }

                    // writing data to file
                    out.write(buffer, 0, count);
                }

                // Reached only after the whole body has been copied; the output is flushed and
                // closed afterwards in finally.
                if (listener != null) {
                    listener.onSuccess(result);
                }

            } catch (IOException e) {
                // Only IOException is caught here. The error is set on the same Result that call()
                // returns. A file already begun is deleted, so that isImageUrlPersisted does not
                // report the part written.
                result.error = e;
                if (out != null) {
                    dst.delete();
                }
                if (listener != null) {
                    listener.onError(result);
                }
            } finally {

                // Runs on success and on failure; close errors are ignored, so the returned Result
                // is never replaced by an exception.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) { /* do nothing here */ }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) { /* do nothing here */ }
                }
            }



            return result;
        }

    }

    /**
     * Callbacks for one download; once wrapped in SameThreadListner they arrive on the main
     * thread, and onProgress is given a percentage.
     */
    public interface Listener {
        void onSuccess(Result result);
        void onProgress(int progress);
        void onError(Result result);
    }

    /**
     * Forwards each callback to the wrapped listener by posting it to the main looper, so the
     * worker thread never calls the listener directly and the callbacks run in the order they were
     * posted.
     */
    public class SameThreadListner implements Listener {

        private final Listener listener;
        private final Handler handler;

        public SameThreadListner(Listener listener) {

            this.listener = listener;
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onSuccess(final Result result) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    listener.onSuccess(result);
                }
            });

        }

        @Override
        public void onProgress(final int progress) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onProgress(progress);

                }
            });

        }

        @Override
        public void onError(final Result result) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onError(result);

                }
            });
        }

    }
}
