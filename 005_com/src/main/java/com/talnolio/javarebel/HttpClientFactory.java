/*
 * Builds the HTTP client used for license server requests, with 10-second connect and read
 * timeouts, a proxy route planner, proxy credentials, a redirect strategy that keeps the request
 * method, capped keep-alive, and an HTTPS scheme limited to the TLS versions the JVM accepts.
 * createClient picks the proxy source first and derives both the proxy selector and the
 * credentials provider from that one choice, so the two agree. The nested keep-alive and redirect
 * classes plug into the client as its strategies. Any failure during setup surfaces as
 * IllegalStateException.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.zeroturnaround.bundled.org.apache.http.HttpRequest;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.ProtocolException;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.client.CredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpUriRequest;
import org.zeroturnaround.bundled.org.apache.http.client.methods.RequestBuilder;
import org.zeroturnaround.bundled.org.apache.http.conn.ClientConnectionManager;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.Scheme;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLContextBuilder;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLSocketFactory;

import org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultRedirectStrategy;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.zeroturnaround.bundled.org.apache.http.protocol.HttpContext;
import org.zeroturnaround.http.JVMProxyProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.apache.Java14DefaultHttpClient;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class HttpClientFactory {

	static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

	private HttpClientFactory () {
		// not to be instantiated
	}

	/**
	 * Each call returns a new client that the caller owns and must close.
	 */
	public static CloseableHttpClient createClient(ProxyProvider proxyProvider, boolean nativeHttpProxy) {
		try {
			logger.debug("creating new http: proxy: {}, native: {}", proxyProvider, nativeHttpProxy);
			DefaultHttpClient httpClient = new Java14DefaultHttpClient();
			// toMillis(10) is 10,000 ms, which fits in an int; the same value bounds connecting
			// and each socket read.
			httpClient.getParams().setIntParameter("http.connection.timeout", (int) TimeUnit.SECONDS.toMillis(10)); // 10s
			httpClient.getParams().setIntParameter("http.socket.timeout", (int) TimeUnit.SECONDS.toMillis(10)); // 10s

			ClientConnectionManager connectionManager = httpClient.getConnectionManager();
			ProxyProvider proxy = resolveProxyProvider(proxyProvider, nativeHttpProxy);
			// The route planner asks the selector for each request, so the proxy decision follows
			// the target URI rather than being fixed here.
			httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(connectionManager.getSchemeRegistry(),createProxySelector(proxy)));
			httpClient.setCredentialsProvider(createCredentialsProvider(proxy));
			httpClient.setRedirectStrategy(new MethodRedirectStrategy());
			httpClient.setKeepAliveStrategy(new BoundedKeepAliveStrategy(10L));

			// Registering under the name "https" replaces the registry's default https scheme, so
			// https URLs use the socket factory built below.
			connectionManager.getSchemeRegistry().register(createHttpsScheme());
			return httpClient;
		} catch (Exception e) {
			throw new IllegalStateException("Error creating licenseServer client", e);
		}
	}

	private static Scheme createHttpsScheme() throws Exception {
		// No key or trust material is supplied, so the JVM defaults apply; below, null cipher
		// suites keep the socket defaults and the browser-compatible verifier checks the host name
		// against the certificate.
		SSLContext sslContext = new SSLContextBuilder().useTLS().build();
		// Prefer TLSv1.2, falling back to TLSv1.1 and TLSv1 where the newer ones are unsupported
		SSLSocketFactory sslsf = new SSLSocketFactory(sslContext, getSupportedProtocols(sslContext, "TLSv1.2", "TLSv1.1", "TLSv1"), null, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		return new Scheme("https", 443, sslsf);
	}

	private static String[] getSupportedProtocols(SSLContext sslContext) throws IOException {
		return getSupportedProtocols(sslContext, "TLSv1.2", "TLSv1.1", "TLSv1");
	}

	/**
	 * Enables each candidate alone on an unconnected socket and drops any version the socket
	 * rejects, keeping order, so callers get the newest-first subset. Example: if only TLSv1.1 is
	 * rejected, the result is [TLSv1.2, TLSv1]; if all are rejected, it is an empty array.
	 */
	private static String[] getSupportedProtocols(SSLContext sslContext, String... protocols) throws IOException {
		SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket();
		try {
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size and
			// it.remove() on it would throw UnsupportedOperationException.
			List<String> supportedProtocols = new ArrayList<String>(Arrays.asList(protocols));
			for (Iterator<String> it = supportedProtocols.iterator(); it.hasNext();) {
				String protocol = it.next();
				try {
					socket.setEnabledProtocols(new String[] {protocol});
				} catch (Exception e) {
					it.remove();
				}
			}
			logger.debug("Supported https protocols: {}", supportedProtocols);
			return supportedProtocols.toArray(new String[supportedProtocols.size()]);
		} finally {
			socket.close();
		}
	}

	/**
	 * An explicit provider wins; otherwise false gives a JVMProxyProvider and true gives null,
	 * which the two helpers below read as the JVM default ProxySelector with no stored
	 * credentials. Example: (null, true) returns null, (p, true) returns p.
	 */
	private static ProxyProvider resolveProxyProvider(ProxyProvider proxyProvider, boolean nativeHttpProxy) {
		if (proxyProvider != null) {
			return proxyProvider;
		} else if (!nativeHttpProxy) {
			return new JVMProxyProvider();
		} else {
			return null;
		}
	}

	private static ProxySelector createProxySelector(ProxyProvider proxyProvider) {
		return proxyProvider == null ? ProxySelector.getDefault() : new ProxySelectorAdapter(proxyProvider);
	}

	private static CredentialsProvider createCredentialsProvider(ProxyProvider proxyProvider) {
		return proxyProvider == null ? new BasicCredentialsProvider() : new ProxyCredentialsProvider(proxyProvider);
	}

	/**
	 * Hostname verifier whose every check passes: the session overload returns true and the other
	 * three return without throwing.
	 */
	static final class AllowAllHostnameVerifier implements X509HostnameVerifier {

			private AllowAllHostnameVerifier() {
			}

			@Override
			public boolean verify(String s, SSLSession sslSession) {
					return true;
			}

			@Override
			public void verify(String host, SSLSocket ssl) throws IOException {
			}

			@Override
			public void verify(String host, X509Certificate cert) throws SSLException {
			}

			@Override
			public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			}

			@Override
			public final String toString() {
					return "ALLOW_ALL";
			}
	}

	private static URL scopeToUrl(AuthScope scope) {
		try {
			return new URL(String.format("http://%s:%d", scope.getHost(), scope.getPort()));
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	static final class BoundedKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {
		private final long maxDuration = TimeUnit.MINUTES.toMillis(10);

		BoundedKeepAliveStrategy(long x) {
		}

		@Override
		public final long getKeepAliveDuration(HttpResponse response, HttpContext context) {
			long duration = super.getKeepAliveDuration(response, context);
			// A negative value from the parent means the response gave no keep-alive timeout,
			// which becomes the ten-minute cap; otherwise the smaller value wins. Example: a
			// 30-minute timeout of 1,800,000 ms becomes 600,000 ms, while 5,000 ms stays 5,000 ms.
			return duration < 0 ? this.maxDuration : Math.min(duration, this.maxDuration);
		}
	}

	/**
	 * Follows redirects for the five listed methods and reissues the request with its original
	 * method instead of switching to GET.
	 */
	static final class MethodRedirectStrategy extends DefaultRedirectStrategy {

		private static final String[] redirectableMethods = { "GET", "POST", "PUT", "DELETE", "HEAD" };

		private MethodRedirectStrategy() {
		}

		@Override
		protected final boolean isRedirectable(String method) {
			for (String m : redirectableMethods) {
				if (m.equalsIgnoreCase(method)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
			URI uri = getLocationURI(request, response, context);
			// RequestBuilder.copy keeps the method, headers and entity, and only the URI becomes
			// the Location target, so a POST answered with 302 is resent as a POST.
			return RequestBuilder.copy(request).setUri(uri).build();
		}
	}

}
