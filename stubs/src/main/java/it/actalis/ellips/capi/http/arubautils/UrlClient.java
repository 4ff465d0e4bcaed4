// Stand-in for the crypto library's HTTP client (it.actalis.ellips.capi.http.arubautils.UrlClient):
// java.net HTTP(S) through the proxy of the network configuration (asking the ProxyAutenticator when
// the proxy wants credentials), with HTTP Basic authentication towards the server.
package it.actalis.ellips.capi.http.arubautils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

public class UrlClient {

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 60000;

	private final NetworkConfig config;
	private final Logger logger;
	private volatile boolean trustAllRoot;

	public UrlClient(NetworkConfig config) {
		this(config, null);
	}

	public UrlClient(NetworkConfig config, Logger logger) {
		this.config = config;
		this.logger = logger != null ? logger : EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	}

	/** true: HTTPS connections accept any server certificate and host name; false: normal checks. */
	public void setSslTrustAllRoot(boolean trustAll) {
		this.trustAllRoot = trustAll;
	}

	/**
	 * An unconnected connection to url through the configured proxy. The second argument is a
	 * further option of the library; the program passes null and it is ignored.
	 */
	public HttpURLConnection getHttpURLConnection(URL url, Object option) throws IOException {
		Proxy proxy = Proxy.NO_PROXY;
		if (config != null) {
			try {
				proxy = config.getProxy(url.toURI(), false);
			} catch (URISyntaxException e) {
				throw new IOException("Malformed URL " + url, e);
			}
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		if (config != null) {
			conn.setAuthenticator(new ProxyCredentials(config, url.getProtocol()));
		}
		if (trustAllRoot && conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { new TrustAll() }, new SecureRandom());
				https.setSSLSocketFactory(ctx.getSocketFactory());
				https.setHostnameVerifier((host, session) -> true);
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot set up TLS", e);
			}
		}
		return conn;
	}

	/** GETs url; the result holds the body, or null data when the resource cannot be fetched. */
	public DownloadResult downloadUrl(String url, RequestData requestData, URLCredentials credentials) throws CapiException {
		try (InputStream in = getInputStream(new URL(url), credentials)) {
			return new DownloadResult(in.readAllBytes());
		} catch (CapiException e) {
			logger.warn("Download of " + url + " failed: " + e.getMessage() + " (" + e.getErrorCode() + ")");
			return new DownloadResult(null);
		} catch (IOException e) {
			logger.warn("Download of " + url + " failed: " + e.getMessage());
			return new DownloadResult(null);
		}
	}

	/** The body of a GET on url; HTTP errors are CapiExceptions (91004 not found, 91005 forbidden, 91006 proxy auth, 91007 other). */
	public InputStream getInputStream(URL url, URLCredentials credentials) throws CapiException {
		HttpURLConnection conn = open(url, credentials, "GET");
		try {
			InputStream in = conn.getInputStream();
			return new FilterInputStream(in) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						conn.disconnect();
					}
				}
			};
		} catch (IOException e) {
			conn.disconnect();
			throw wrap("Cannot read " + url + ": " + e.getMessage(), 91003, e);
		}
	}

	/** Content-Length from a HEAD request on url, -1 when the server gives none. */
	public long getContentLengthLong(URL url, URLCredentials credentials) throws CapiException {
		HttpURLConnection conn = open(url, credentials, "HEAD");
		try {
			return conn.getContentLengthLong();
		} finally {
			conn.disconnect();
		}
	}

	/** Connects and checks the status code. */
	private HttpURLConnection open(URL url, URLCredentials credentials, String method) throws CapiException {
		HttpURLConnection conn;
		int status;
		try {
			conn = getHttpURLConnection(url, null);
			conn.setRequestMethod(method);
			String auth = credentials == null ? null : credentials.basicHeader();
			if (auth != null) {
				conn.setRequestProperty("Authorization", auth);
			}
			status = conn.getResponseCode();
		} catch (javax.net.ssl.SSLHandshakeException e) {
			throw wrap("TLS handshake with " + url.getHost() + " failed: " + e.getMessage(), 92000, e);
		} catch (javax.net.ssl.SSLException e) {
			throw wrap("TLS error with " + url.getHost() + ": " + e.getMessage(), 92002, e);
		} catch (IOException e) {
			throw wrap("Cannot connect to " + url + ": " + e.getMessage(), 91002, e);
		}
		if (status >= 200 && status < 300) {
			return conn;
		}
		conn.disconnect();
		int code;
		switch (status) {
		case HttpURLConnection.HTTP_NOT_FOUND:
			code = 91004;
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			code = 91005;
			break;
		case HttpURLConnection.HTTP_PROXY_AUTH:
			code = 91006;
			break;
		default:
			code = 91007;
		}
		throw new CapiException("HTTP " + status + " from " + url, code);
	}

	private static CapiException wrap(String message, int code, Exception cause) {
		CapiException ce = new CapiException(message, code);
		ce.initCause(cause);
		return ce;
	}

	/**
	 * Answers the proxy's credential requests: the stored proxy credentials first, then those the
	 * user types in. Server requests get nothing (Basic auth is sent up front).
	 */
	private static final class ProxyCredentials extends Authenticator {
		private final NetworkConfig config;
		private final String protocol;
		private int attempts;

		ProxyCredentials(NetworkConfig config, String protocol) {
			this.config = config;
			this.protocol = protocol;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			if (getRequestorType() != RequestorType.PROXY) {
				return null;
			}
			String proxyName = getRequestingHost() + ":" + getRequestingPort();
			return config.getProxyCredentials(proxyName, false, attempts++ == 0, protocol);
		}
	}

	private static final class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
