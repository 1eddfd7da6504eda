/*
 * Adds gzip handling to a DefaultHttpClient: a request interceptor asks for gzip, and a response
 * interceptor swaps any entity whose Content-Encoding names gzip for a GZIPDecompressingEntity.
 * That entity decides only when its content is read, by checking for the gzip magic bytes, so
 * bodies labelled gzip but sent plain pass through unchanged. Two static weak maps keyed by
 * response let callers look up the wrapping entity and, once content has been read, the
 * decompressing stream, to report compressed size and progress. Entries disappear once a response
 * is no longer reachable.
 */
package se.evrato.communicator.http.gzip;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import se.evrato.communicator.ProgressInputStream;

/**
 * Adds http gzip compression to client.
 * <p>
 * Does not flush() or close() the GZIPInputStream, so the caller can close the stream manually if required.
 * The decompressing entity and stream of a response can be retrieved, as well as the compressed size and progress.
 */
public class GZIPContentCompression {

    private static final int BUFFER_SIZE = 8196;// bytes

    /**
     * The entity refers back to its response only through a WeakReference, so as a value it does
     * not keep its own key alive. Each map is locked on itself, since WeakHashMap is not
     * thread-safe.
     */
    private static final Map<HttpResponse, GZIPDecompressingEntity> sResponseToGzEntityMap = new WeakHashMap<HttpResponse, GZIPDecompressingEntity>();
    private static final Map<HttpResponse, ProgressGZIPInputStream> sResponseToGzInputStream = new WeakHashMap<HttpResponse, ProgressGZIPInputStream>();

    /**
     * Returns null for a response whose entity the response interceptor never wrapped.
     */
    public static final GZIPDecompressingEntity getDecompressingEntity(HttpResponse response) {
        synchronized (sResponseToGzEntityMap) {
            if (sResponseToGzEntityMap.containsKey(response)) {
                return sResponseToGzEntityMap.get(response);
            } else {
                response.getEntity();

                return sResponseToGzEntityMap.get(response);
            }
        }
    }

    /**
     * Returns a stream only after getContent has run on that response's entity and the body really
     * began with the gzip magic. Before that, or for plain bodies, it returns null.
     */
    public static final ProgressGZIPInputStream getDecompressingStream(HttpResponse response) {
        synchronized (sResponseToGzInputStream) {
            return sResponseToGzInputStream.get(response);
        }
    }

    public static final void enableGzipEncoding(DefaultHttpClient httpclient) {

        httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                // Only overwrite if not set by the caller.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.setHeader("Accept-Encoding", "gzip");
                }
            }
        });

        httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                // Responses without a body have no entity
                if (entity == null)
                    return;
                final Header ceheader = entity.getContentEncoding();

                if (ceheader != null) {
                    // Each listed coding is compared by name, ignoring case. The first gzip coding
                    // wraps the entity and ends the loop; other codings leave the entity as it is.
                    HeaderElement[] codecs = ceheader.getElements();
                    if (codecs != null)
                        for (HeaderElement codec : codecs)
                            if (codec != null && "gzip".equalsIgnoreCase(codec.getName())) {
                                GZIPDecompressingEntity gzEntity = new GZIPDecompressingEntity(response, entity);
                                synchronized (sResponseToGzEntityMap) {
                                    // The entity is recorded before it replaces the original, so
                                    // getDecompressingEntity can find it as soon as the response
                                    // is returned.
                                    sResponseToGzEntityMap.put(response, gzEntity);
                                }
                                response.setEntity(gzEntity);
                                return;
                            }
                }
            }
        });
    }

    public static class GZIPDecompressingEntity extends HttpEntityWrapper {

        private final WeakReference<HttpResponse> mWeakResponse;
        private final HttpEntity mWrapped;

        public GZIPDecompressingEntity(HttpResponse response, final HttpEntity wrapped) {
            // The wrapped entity is kept in mWrapped as well as in the superclass;
            // getCompressedContentLength reads the original length from it.
            super(wrapped);
            mWeakResponse = new WeakReference<HttpResponse>(response);
            mWrapped = wrapped;
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            // Each call opens the wrapped content again and wraps it in a new buffered stream.
            final InputStream is = wrappedEntity.getContent();
            final BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);

            boolean gzipped = false;
            if (bis.markSupported()) {
                // Marking 2 bytes lets reset put back the two bytes just read, so the gzip reader
                // or the caller still sees the stream from its start.
                bis.mark(2);
                int magic = bis.read() | bis.read() << 8; // first two bytes, little-endian
                // GZIP_MAGIC is 0x8b1f: bytes 0x1f then 0x8b give 0x1f | 0x8b << 8 = 0x8b1f. An
                // empty body reads -1 twice, giving -1, so it counts as not gzipped.
                gzipped = GZIPInputStream.GZIP_MAGIC == magic;
                bis.reset();
            }

            final FilterInputStream stream;
            if (gzipped) {
                // ProgressInputStream sits below the decompressor, so what it counts is compressed
                // data. The GZIPInputStream constructor reads the gzip header at once and throws
                // IOException if the header is bad.
                stream = new ProgressGZIPInputStream(new ProgressInputStream(bis));
                final HttpResponse response = mWeakResponse.get();
                // If the response has already been collected, the stream is still returned but is
                // not registered in the map.
                if (response != null) {
                    synchronized (sResponseToGzInputStream) {
                        sResponseToGzInputStream.put(response, (ProgressGZIPInputStream) stream);
                    }
                }
            } else {
                stream = bis;
            }

            return stream;
        }

        @SuppressWarnings("deprecation")
        public long getCompressedContentLength() {
            long length = mWrapped.getContentLength();

            // -1 means the wrapped entity does not know its length, so the response's
            // Content-Length header is tried instead.
            if (length == -1) {
                final HttpResponse response = mWeakResponse.get();
                if (response != null) {
                    final Header header = response.getFirstHeader(HTTP.CONTENT_LEN);
                    if (header != null) {
                        final String value = header.getValue();
                        if (value != null && !"".equals(value)) {
                            // Parsed as an int, so non-numeric text or a value above
                            // Integer.MAX_VALUE throws NumberFormatException. A negative value is
                            // ignored and -1 is kept.
                            final long t = Integer.parseInt(value);
                            if (t >= 0)
                                length = t;
                        }
                    }
                }
            }

            return length;
        }

        @Override
        public long getContentLength() {
            // The decompressed size is not known in advance, so -1 stops callers from taking the
            // compressed Content-Length as the size of the expanded body.
            return -1;
        }
    }

    public static class ProgressGZIPInputStream extends GZIPInputStream {

        private final ProgressInputStream mWrapped;

        public ProgressGZIPInputStream(ProgressInputStream is) throws IOException {
            super(is);
            mWrapped = is;
        }

        public long getCompressedProgress() {
            // Reports the progress of the compressed stream underneath, not the number of
            // decompressed bytes that read returns.
            return mWrapped.getProgress();
        }
    }
}
