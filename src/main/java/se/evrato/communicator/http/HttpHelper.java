/*
 * Configures the Apache HTTP stack for the app: getHttpParameters builds a user agent from package
 * and device data, plus pool limits and timeouts, and HttpClient extends DefaultHttpClient with
 * gzip interceptors and its own cookie spec registry. The execute methods HttpClient defines all
 * pass one per-client HttpContext. The cookie store in that context is shared by those requests,
 * so cookies set by one response go out with later ones. execute(Request) also writes back to the
 * request the URI the client finally reached, which after redirects can differ from the one asked
 * for.
 */
package se.evrato.communicator.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.impl.cookie.NetscapeDraftSpecFactory;
import org.apache.http.impl.cookie.RFC2109SpecFactory;
import org.apache.http.impl.cookie.RFC2965SpecFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import se.evrato.communicator.http.gzip.GZIPContentCompression;
import se.evrato.communicator.request.Request;

public class HttpHelper {

    /**
     * If the server does not support, GZIP, then the normal unzipped flow will occur.
     */
    private static final boolean ENABLE_GZIP = true;

    private static final boolean TRUST_ALL_HTTPS_CERTIFICATES = true;

    /**
     * Builds a new params object on each call, so changes made to one client's params do not reach
     * another client.
     */
    public static final HttpParams getHttpParameters(Context context) {
        PackageManager pm = context.getPackageManager();
        // For versionCode 12 and versionName 1.2 the string begins "/12 (package; label/1.2)
        // Android/" followed by the SDK level. With ENABLE_GZIP on it ends in "; gzip".
        String userAgent = getUserAgentString("", "/%d (%s; %s/%s) Android/%d (%s) %s (%s; %s)%s", pm, context.getPackageName());

        // Create and initialize HTTP parameters
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, userAgent);

        // Up to 20 pooled connections to a single route and 40 across all routes; a request waits
        // at most 10000 ms for the manager to hand out a free connection.
        ConnPerRoute connPerRoute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 40);
        ConnManagerParams.setTimeout(params, 10000L);

        // Allows 10 s to establish a connection, then up to 60 s of inactivity between reads
        // before the socket times out.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        // Allow circular redirects
        params.setBooleanParameter("http.protocol.allow-circular-redirects", true);

        // Cookies follow the "best-match" spec the client registers, as on Android's own client
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);

        return params;
    }

    /**
     * Each call builds a new client with its own cookie store and context, so clients made here do
     * not share cookies.
     */
    public static final HttpClient newHttpClient(Context ctx) {
        return new HttpClient(ctx);
    }

    /**
     * Fills the format's ten placeholders in order: version code, package name, label, version
     * name, SDK level, release, model, manufacturer, CPU ABI and the gzip suffix. The order must
     * match the %d and %s slots, or String.format throws or mislabels fields.
     */
    private static final String getUserAgentString(String TAG, String format, PackageManager pm, String application) {
        String s = null;
        try {
            PackageInfo pack = pm.getPackageInfo(application, 0);
            ApplicationInfo app = pm.getApplicationInfo(application, PackageManager.GET_META_DATA);
            s = String.format(format, pack.versionCode, app.packageName, app.loadLabel(pm), pack.versionName, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.MODEL, Build.MANUFACTURER, Build.CPU_ABI, (ENABLE_GZIP ? "; gzip" : ""));
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed, which leaves s null, so the caller gets a null
            // user agent rather than an exception.
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Client whose cookie store and cookie spec registry are placed in mContext, so requests run
     * through that context use them.
     */
    public static class HttpClient extends DefaultHttpClient {

        /**
         * Name under which init registers the spec that drops all cookies; a request selects it by
         * using this name as its cookie policy.
         */
        public static final String IGNORE_COOKIES = "ignoreCookies";

        private CookieStore mCookieStore = new BasicCookieStore();
        private CookieSpecRegistry mRegistry = new CookieSpecRegistry();
        /**
         * Field initializers run in declaration order, so the store and registry already exist
         * when createHttpContext puts them into the context. Moving this line above them would
         * store nulls.
         */
        private HttpContext mContext = createHttpContext();

        /**
         * Every other constructor delegates here, so init runs once per client after the
         * superclass and the fields are set up.
         */
        public HttpClient(ClientConnectionManager conman, HttpParams params) {
            super(conman, params);
            init();
        }

        public HttpClient(Context ctx) {
            // The connection manager comes from EasySSLConnectionManager.getInstance. The params
            // come from getHttpParameters, so its best-match policy, user agent, pool limits and
            // timeouts apply.
            this(EasySSLConnectionManager.getInstance(ctx), HttpHelper.getHttpParameters(ctx));
        }

        public HttpClient(Context ctx, HttpParams params) {
            this(EasySSLConnectionManager.getInstance(ctx), params);
        }

        /**
         * Registers the standard specs under the names CookiePolicy uses, because the context
         * carries this registry in place of the client's default one. The best-match policy set in
         * the params is looked up here by name, so dropping that entry would make its lookup fail.
         */
        private void init() {
            if (ENABLE_GZIP)
                GZIPContentCompression.enableGzipEncoding(this);

            mRegistry.register("best-match", new BestMatchSpecFactory());
            mRegistry.register("compatibility", new BrowserCompatSpecFactory());
            mRegistry.register("netscape", new NetscapeDraftSpecFactory());
            mRegistry.register("rfc2109", new RFC2109SpecFactory());
            mRegistry.register("rfc2965", new RFC2965SpecFactory());
            // Spec that stores and sends nothing: parse yields an empty list, match is false for
            // every cookie and formatCookies yields no headers. The null version header adds no
            // Cookie2 header.
            mRegistry.register(IGNORE_COOKIES, new CookieSpecFactory() {
                private final List<Cookie> NO_COOKIES = new ArrayList<Cookie>(0);
                private final List<Header> NO_HEADERS = new ArrayList<Header>(0);

                public CookieSpec newInstance(final HttpParams params) {
                    return new CookieSpec() {
                        public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
                        }

                        public List<Cookie> parse(Header header, CookieOrigin origin) throws MalformedCookieException {
                            return NO_COOKIES;
                        }

                        public boolean match(Cookie cookie, CookieOrigin origin) {
                            return false;
                        }

                        public Header getVersionHeader() {
                            return null;
                        }

                        public int getVersion() {
                            return 0;
                        }

                        public List<Header> formatCookies(List<Cookie> cookies) {
                            return NO_HEADERS;
                        }
                    };
                }
            });

        }

        public HttpContext getHttpContext() {
            return mContext;
        }

        public HttpResponse execute(Request<?> request) throws ClientProtocolException, IOException {
            // Runs the request's HttpUriRequest in the shared context, then reads back the request
            // and target host the client recorded there. After redirects these describe the final
            // hop, not the first URI.
            final HttpResponse response = super.execute(request.getHttpUriRequest(), mContext);
            final HttpUriRequest currentReq = (HttpUriRequest) mContext.getAttribute(ExecutionContext.HTTP_REQUEST);
            final HttpHost currentHost = (HttpHost) mContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            try {
                request.setCurrentURI(currentReq.getURI().isAbsolute() ? currentReq.getURI() : URI.create(currentHost.toURI() + currentReq.getURI()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Builds the context shared by all requests of this client, holding its own cookie store and cookie spec
         * registry.
         */
        protected HttpContext createHttpContext() {
            HttpContext context = new BasicHttpContext();
            // Auth schemes and credentials come from the client itself, so auth settings made on
            // the client still apply within this context.
            context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, getAuthSchemes());
            context.setAttribute(ClientContext.CREDS_PROVIDER, getCredentialsProvider());
            context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, mRegistry);
            context.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
            return context;
        }

        //
        // The methods below use our own HttpContext
        //

        @Override
        public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
            // Handler-based executes also go through mContext, so they share cookies with
            // execute(Request).
            return super.execute(target, request, responseHandler, mContext);
        }

        @Override
        public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
            return super.execute(request, responseHandler, mContext);
        }
    }
}
