/*
 * getInstance builds the manager on the first call and returns that same one afterwards,
 * synchronized so concurrent first calls can't build two; the HTTP parameters come from the first
 * call's Context only. Secure sockets come from EasySSLSocketFactory, which makes its SSL factory
 * lazily on first use, and connectSocket applies the connection and read timeouts from the
 * parameters it is handed.
 */
package se.evrato.communicator.http;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one thread-safe connection manager every HttpHelper client shares. Its scheme registry
 * serves http on plain sockets and https on an "easy" SSL socket factory that accepts any
 * certificate.
 */
public class EasySSLConnectionManager {

	private static ClientConnectionManager sInstance;

	private EasySSLConnectionManager() {
	}

	public static synchronized ClientConnectionManager getInstance(Context ctx) {
		if (sInstance == null) {
			SchemeRegistry registry = new SchemeRegistry();
			// Ports 80 and 443 are the defaults used when a URL names none.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
			sInstance = new ThreadSafeClientConnManager(HttpHelper.getHttpParameters(ctx), registry);
		}
		return sInstance;
	}

	private static class EasySSLSocketFactory implements LayeredSocketFactory {

		private javax.net.ssl.SSLSocketFactory mFactory;

		/**
		 * Made on the first socket request and kept; synchronized so two threads can't both build
		 * the SSL context. A setup failure becomes IOException, so the connection attempt fails
		 * like a network error.
		 */
		private synchronized javax.net.ssl.SSLSocketFactory getFactory() throws IOException {
			if (mFactory == null) {
				try {
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(null, new TrustManager[] { new X509TrustManager() {
						public void checkClientTrusted(X509Certificate[] chain, String authType) {
						}

						public void checkServerTrusted(X509Certificate[] chain, String authType) {
						}

						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
					} }, null);
					mFactory = context.getSocketFactory();
				} catch (GeneralSecurityException e) {
					throw new IOException(e);
				}
			}
			return mFactory;
		}

		public Socket createSocket() throws IOException {
			return getFactory().createSocket();
		}

		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
				HttpParams params) throws IOException {
			// The caller may pass a socket from createSocket() or none; in that case an
			// unconnected one is made here.
			Socket socket = sock != null ? sock : createSocket();
			// Binds only when a local address or port is asked for; a negative port becomes 0,
			// letting the system choose, and a null address means any local address.
			if (localAddress != null || localPort > 0) {
				socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
			}
			// A connection timeout of 0 waits without limit, as Socket.connect defines it.
			socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
			// The read timeout is set once connected and applies to every later read on the
			// socket.
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return socket;
		}

		public boolean isSecure(Socket sock) {
			// Returns true for any socket given.
			return true;
		}

		/**
		 * Layers SSL over a socket that is already connected; autoClose decides whether closing
		 * the SSL socket also closes that one.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return getFactory().createSocket(socket, host, port, autoClose);
		}
	}
}
