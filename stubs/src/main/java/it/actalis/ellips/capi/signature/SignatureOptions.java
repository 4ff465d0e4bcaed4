// Stand-in for the crypto library's signature options (it.actalis.ellips.capi.signature.SignatureOptions):
// what to sign (input), where to write (output), with which key (KeyStore + alias + password), in which
// mode and at which level (time stamp options, trust store for LT), and, for a counter-signature, which
// signer (the signature path). The format generators read these values through SignatureGenerator.
package it.actalis.ellips.capi.signature;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.security.KeyStore;

import zalmeno.tsl.CertDb;

public class SignatureOptions {

	SignatureMode signatureMode;
	SignatureLevel signatureLevel = SignatureLevel.BES;
	TimeStampOptions timeStampOptions;
	CertDb certdb;
	NetworkConfig networkConfig;
	KeyStore keyStore;
	String alias;
	String keyStorePassword;
	DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
	String signaturePath;
	InputHandler input;
	OutputHandler output;

	public SignatureOptions() {
	}

	public void setSignatureMode(SignatureMode signatureMode) {
		this.signatureMode = signatureMode;
	}

	public void setSignatureLevel(SignatureLevel signatureLevel) {
		this.signatureLevel = signatureLevel;
	}

	public void setTimeStampOptions(TimeStampOptions timeStampOptions) {
		this.timeStampOptions = timeStampOptions;
	}

	/** The trust store that completes the certificate chain for the LT level. */
	public void setCertdb(CertDb certdb) {
		this.certdb = certdb;
	}

	/** Proxy settings for the TSA and for fetching revocation data. */
	public void setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * The signer to counter-sign: zero-based indexes separated by '/', e.g. "0" = the first signer,
	 * "0/1" = the second counter-signer of the first signer. Null = add a parallel signature.
	 */
	public void setSignaturePath(String signaturePath) {
		this.signaturePath = signaturePath;
	}

	public void setInput(InputHandler input) {
		this.input = input;
	}

	public InputHandler getInput() {
		return input;
	}

	public void setOutput(OutputHandler output) {
		this.output = output;
	}

	public OutputHandler getOutput() {
		return output;
	}
}
