// Stand-in for the crypto library's TSD helper (it.actalis.ellips.capi.tsa.TSDUtils): wraps content into an
// RFC 5544 TimeStampedData (.tsd) that holds the content, its file name and media type (hash-protected
// metadata) and an RFC 3161 token from the TSA over them.
package it.actalis.ellips.capi.tsa;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import zalmeno.validator.ValidatorConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;

public final class TSDUtils {

	private TSDUtils() {
	}

	/**
	 * Reads all of in, then writes the TSD to out; both are closed on return, whatever happens.
	 * Of validatorConfig only its network settings are used, to reach the TSA (the token is not
	 * validated here); visible is not used (there is nothing to show).
	 */
	public static void createTsd(InputHandler in, OutputHandler out, TSAData tsa, String fileName, String mimeType,
			Object validatorConfig, boolean visible) throws CapiException {
		boolean done = false;
		try {
			byte[] content;
			try (InputStream s = in.getInputAsNewStream()) {
				content = s.readAllBytes();
			} catch (IOException e) {
				throw new TSAException("Cannot read the data: " + e.getMessage(), 4000, e);
			}
			CMSTimeStampedDataGenerator gen = new CMSTimeStampedDataGenerator();
			gen.setMetaData(true, fileName, mimeType);
			byte[] encoded;
			try {
				DigestCalculator calc = new JcaDigestCalculatorProviderBuilder().build()
						.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
				gen.initialiseMessageImprintDigestCalculator(calc);
				try (OutputStream d = calc.getOutputStream()) {
					d.write(content);
				}
				TimeStampToken token = TSAUtil.request(calc.getDigest(), true, null, tsa,
						validatorConfig instanceof ValidatorConfig ? ((ValidatorConfig) validatorConfig).getNetConfiguration() : null);
				encoded = gen.generate(token, content).getEncoded();
			} catch (OperatorCreationException | CMSException | IOException e) {
				throw new TSAException("Cannot build the TSD: " + e.getMessage(), 93000, e);
			}
			try {
				out.write(encoded);
			} catch (IOException e) {
				throw new TSAException("Cannot write the TSD: " + e.getMessage(), 4001, e);
			}
			done = true;
		} finally {
			closeBoth(in, out, done);
		}
	}

	/** Closes in, then out; a failure is thrown only when nothing else is being thrown. */
	private static void closeBoth(InputHandler in, OutputHandler out, boolean report) throws CapiException {
		IOException failure = null;
		try {
			in.close();
		} catch (IOException e) {
			failure = e;
		}
		try {
			out.close();
		} catch (IOException e) {
			failure = e;
		}
		if (failure != null && report) {
			throw new TSAException("Cannot close the TSD: " + failure.getMessage(), 4001, failure);
		}
	}
}
