// Part of the stand-in for the validation library (zalmeno.validator): what one validation call shares
// among the format checkers: the trust store, the content selector, chain building up to a CertDb anchor,
// the check of an RFC 3161 time-stamp token, and the request for detached content.
package zalmeno.validator;

import zalmeno.tsl.CertDb;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedTimestamp;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;

import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;

final class Ctx {

	static final Provider BC = new BouncyCastleProvider();
	private static final int MAX_DEPTH = 8;
	private static final int MAX_CHAIN = 12;

	final Validator validator;
	final CertDb certDb;
	final EventHandlerSelector feh;
	final Logger log;
	final int depth;

	Ctx(Validator validator, CertDb certDb, EventHandlerSelector feh, Logger log, int depth) {
		this.validator = validator;
		this.certDb = certDb;
		this.feh = feh;
		this.log = log;
		this.depth = depth;
	}

	/** Context for a nested document, or null when nesting is too deep. */
	Ctx deeper() {
		return depth >= MAX_DEPTH ? null : new Ctx(validator, certDb, feh, log, depth + 1);
	}

	// ------------------------------------------------------------------ certificates

	static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static List<X509Certificate> all(Store<X509CertificateHolder> store) {
		List<X509Certificate> out = new ArrayList<>();
		if (store != null) {
			for (X509CertificateHolder h : store.getMatches(null)) {
				try {
					out.add(x509(h.getEncoded()));
				} catch (Exception e) {
					// an unreadable certificate helps nothing
				}
			}
		}
		return out;
	}

	/** The certificate a CMS signer (or TSA) names: from the given store, else from the CertDb. */
	X509Certificate findBySid(SignerId sid, Store<X509CertificateHolder> store) {
		if (store != null) {
			for (X509CertificateHolder h : store.getMatches(null)) {
				try {
					if (sid.match(h)) {
						return x509(h.getEncoded());
					}
				} catch (Exception e) {
					// try the next
				}
			}
		}
		for (X509Certificate c : dbCertificates()) {
			try {
				if (sid.match(new X509CertificateHolder(c.getEncoded()))) {
					return c;
				}
			} catch (Exception e) {
				// try the next
			}
		}
		return null;
	}

	private List<X509Certificate> dbCertificates() {
		List<X509Certificate> l = new ArrayList<>(certDb.getTrustAnchors());
		l.addAll(certDb.getCaCertificates());
		return l;
	}

	ValidatedCertificate chain(X509Certificate leaf, Collection<X509Certificate> extra, Date date) {
		return chain(new Certificate(leaf), extra, date);
	}

	/**
	 * Builds the chain of leaf from the extra certificates and the CertDb, and judges each element: its
	 * signature under the issuer's key, issuers being CAs, the top being a CertDb anchor.
	 */
	ValidatedCertificate chain(Certificate leaf, Collection<X509Certificate> extra, Date date) {
		List<X509Certificate> anchors = certDb.getTrustAnchors();
		List<X509Certificate> pool = new ArrayList<>();
		if (extra != null) {
			pool.addAll(extra);
		}
		pool.addAll(dbCertificates());

		List<X509Certificate> path = new ArrayList<>();
		List<Boolean> corrupted = new ArrayList<>();
		List<Boolean> issuerOk = new ArrayList<>(); // element i is a usable CA for element i-1
		X509Certificate cur = leaf.getInternalCert();
		path.add(cur);
		issuerOk.add(true);
		boolean anchored = false;
		while (true) {
			if (cur.getSubjectX500Principal().equals(cur.getIssuerX500Principal())) {
				boolean selfOk = verifies(cur, cur);
				corrupted.add(!selfOk);
				anchored = selfOk && anchors.contains(cur);
				break;
			}
			X509Certificate issuer = null;
			X509Certificate nameOnly = null;
			for (X509Certificate cand : pool) {
				if (cand.getSubjectX500Principal().equals(cur.getIssuerX500Principal()) && !path.contains(cand)) {
					if (verifies(cur, cand)) {
						issuer = cand;
						break;
					}
					if (nameOnly == null) {
						nameOnly = cand;
					}
				}
			}
			if (issuer == null && nameOnly == null) {
				corrupted.add(false);
				break; // no issuer found: the chain is not trusted
			}
			corrupted.add(issuer == null);
			X509Certificate next = issuer != null ? issuer : nameOnly;
			path.add(next);
			issuerOk.add(isCa(next));
			cur = next;
			if (path.size() >= MAX_CHAIN) {
				corrupted.add(false);
				break;
			}
		}
		// element i is trusted when its own chain (i .. top) is intact and ends at an anchor
		int n = path.size();
		boolean[] trusted = new boolean[n];
		boolean ok = anchored;
		for (int i = n - 1; i >= 0; i--) {
			ok = ok && !corrupted.get(i) && (i == n - 1 || issuerOk.get(i + 1));
			trusted[i] = ok;
		}
		ValidatedCertificate issuerVc = null;
		for (int i = n - 1; i >= 0; i--) {
			Certificate c = i == 0 ? leaf : new Certificate(path.get(i));
			issuerVc = new ValidatedCertificate(c, issuerVc, trusted[i], corrupted.get(i), date);
		}
		return issuerVc;
	}

	private static boolean verifies(X509Certificate c, X509Certificate issuer) {
		try {
			c.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			try {
				c.verify(issuer.getPublicKey(), BC);
				return true;
			} catch (Exception e2) {
				return false;
			}
		}
	}

	private static boolean isCa(X509Certificate c) {
		boolean[] ku = c.getKeyUsage();
		boolean canSign = ku == null || (ku.length > 5 && ku[5]);
		return canSign && (c.getBasicConstraints() >= 0 || c.getVersion() < 3);
	}

	// ------------------------------------------------------------------ time stamps

	/** Checks the token's signature and its message imprint over data (null: data not available). */
	ValidatedTimestamp checkToken(TimeStampToken tok, Src data) {
		TimeStampTokenInfo info = tok.getTimeStampInfo();
		if (data == null) {
			return checkToken(tok, false, "time-stamped data not available");
		}
		try {
			MessageDigest md = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId(), BC);
			try (InputStream in = data.open()) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			}
			boolean ok = MessageDigest.isEqual(md.digest(), info.getMessageImprintDigest());
			return checkToken(tok, ok, ok ? null : "message imprint does not match the time-stamped data");
		} catch (Exception e) {
			return checkToken(tok, false, "message imprint not checked: " + e.getMessage());
		}
	}

	/** Checks the token's signature; the imprint result comes from the caller. */
	ValidatedTimestamp checkToken(TimeStampToken tok, boolean imprintOk, String imprintError) {
		Date gen = tok.getTimeStampInfo().getGenTime();
		X509Certificate tsaCert = findBySid(tok.getSID(), tok.getCertificates());
		String err = imprintError;
		boolean sigOk = false;
		if (tsaCert == null) {
			err = "TSA certificate not found";
		} else {
			try {
				tok.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(tsaCert));
				sigOk = true;
			} catch (Exception e) {
				err = "time-stamp token does not verify: " + e.getMessage();
			}
		}
		ValidatedCertificate tsa = tsaCert == null ? null : chain(tsaCert, all(tok.getCertificates()), gen);
		return new ValidatedTimestamp(gen, tsa, sigOk && imprintOk, sigOk && imprintOk ? null : err);
	}

	// ------------------------------------------------------------------ detached content

	/**
	 * Asks the selector for the content a detached signature expects (digest hash with algorithm alg), and
	 * checks the digest of whatever comes back. Null when there is no selector, no answer or a wrong one.
	 */
	Src askContent(Src signature, byte[] hash, String alg, String expectedName) {
		if (feh == null || hash == null) {
			return null;
		}
		FileSignatureMatcher matcher = new FileSignatureMatcher(signature.handler, hash, alg);
		try {
			InputHandler<?> h;
			if (feh instanceof EventHandlerSelectorWithMatcher) {
				String description = "Select the file signed by " + signature.name
						+ (expectedName == null || expectedName.isEmpty() ? "" : " (" + expectedName + ")");
				h = ((EventHandlerSelectorWithMatcher) feh).selectHandler(matcher, description);
			} else {
				h = feh.selectHandler();
			}
			if (h == null) {
				return null;
			}
			if (!matcher.match(h)) {
				log.debug("content chosen for {} does not match its digest", signature.name);
				return null;
			}
			return Src.of(h);
		} catch (Exception e) {
			log.debug("no content for {}: {}", signature.name, e.getMessage());
			return null;
		}
	}
}
