// Stand-in for the crypto library's time-stamp helper (it.actalis.ellips.capi.tsa.TSAUtil): hashes data
// with SHA-256 and asks the TSA of a TSAData for an RFC 3161 token (HTTP POST of
// application/timestamp-query, basic authentication with the TSA user and password, the policy when set),
// checking the answer against the request.
package it.actalis.ellips.capi.tsa;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public final class TSAUtil {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final SecureRandom random = new SecureRandom();

	private TSAUtil() {
	}

	/** A token over the SHA-256 hash of data (read to its end, not closed). */
	public static TimeStampToken getMark(InputStream data, boolean certReq, TSAData tsa, NetworkConfig net)
			throws TSAException {
		byte[] hash;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[65536];
			for (int n; (n = data.read(buf)) > 0;) {
				md.update(buf, 0, n);
			}
			hash = md.digest();
		} catch (IOException e) {
			throw new TSAException("Cannot read the data: " + e.getMessage(), 4000, e);
		} catch (NoSuchAlgorithmException e) {
			throw new TSAException("SHA-256 unavailable", 93002, e);
		}
		return request(hash, certReq, null, tsa, net);
	}

	static byte[] sha256(byte[] data) throws TSAException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new TSAException("SHA-256 unavailable", 93002, e);
		}
	}

	/**
	 * A token for the SHA-256 imprint hash from the TSA; policy null or "" = the TSAData's policy
	 * ("" there = none).
	 */
	static TimeStampToken request(byte[] hash, boolean certReq, String policy, TSAData tsa, NetworkConfig net)
			throws TSAException {
		if (tsa == null || tsa.url.isEmpty()) {
			throw new TSAException("The TSA address is not set", 93001);
		}
		String pol = policy == null || policy.isEmpty() ? tsa.policy : policy;
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(certReq);
		try {
			if (!pol.isEmpty()) {
				gen.setReqPolicy(new ASN1ObjectIdentifier(pol));
			}
		} catch (IllegalArgumentException e) {
			throw new TSAException("Invalid TSA policy: " + pol, 93000, e);
		}
		TimeStampRequest req = gen.generate(TSPAlgorithms.SHA256, hash, new BigInteger(63, random));
		byte[] answer = post(tsa, req, net);
		try {
			TimeStampResponse resp = new TimeStampResponse(answer);
			resp.validate(req);
			TimeStampToken token = resp.getTimeStampToken();
			if (token == null) {
				throw new TSAException("The TSA refused the request: " + resp.getStatusString()
						+ " (status " + resp.getStatus() + ")", 93000);
			}
			logger.debug("Time stamp from " + tsa.url + " at " + token.getTimeStampInfo().getGenTime());
			return token;
		} catch (TSPException | IOException e) {
			throw new TSAException("Invalid TSA response: " + e.getMessage(), 93000, e);
		}
	}

	private static byte[] post(TSAData tsa, TimeStampRequest req, NetworkConfig net) throws TSAException {
		HttpURLConnection con = null;
		try {
			con = new UrlClient(net, logger).getHttpURLConnection(new URL(tsa.url), null);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			con.setRequestProperty("Accept", "application/timestamp-reply");
			if (!tsa.user.isEmpty()) {
				String up = tsa.user + ":" + tsa.password;
				con.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8)));
			}
			// Not streamed: a streamed body cannot be sent again, so a proxy's 407 would end the
			// request without asking for the proxy credentials.
			byte[] body = req.getEncoded();
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			int code = con.getResponseCode();
			switch (code) {
			case HttpURLConnection.HTTP_OK:
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new TSAException("The TSA refused user " + tsa.user + ": PIN_INCORRECT", 2001);
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new TSAException("TSA access denied (HTTP 403)", 91005);
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new TSAException("TSA not found (HTTP 404): " + tsa.url, 91004);
			case HttpURLConnection.HTTP_PROXY_AUTH:
				throw new TSAException("Proxy authentication required (HTTP 407)", 91006);
			default:
				throw new TSAException("TSA HTTP error " + code, 91007);
			}
			try (InputStream in = con.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (TSAException e) {
			throw e;
		} catch (MalformedURLException e) {
			throw new TSAException("Invalid TSA address: " + tsa.url, 93001, e);
		} catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
			throw new TSAException("Cannot connect to the TSA " + tsa.url + ": " + e.getMessage(), 91002, e);
		} catch (SSLException e) {
			throw new TSAException("TLS error with the TSA: " + e.getMessage(), 92000, e);
		} catch (IOException e) {
			throw new TSAException("TSA communication error: " + e.getMessage(), 91003, e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
