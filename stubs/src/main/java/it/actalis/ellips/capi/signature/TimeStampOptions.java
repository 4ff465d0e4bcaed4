// Stand-in for the crypto library's time-stamp options (it.actalis.ellips.capi.signature.TimeStampOptions):
// the TSA client that stamps signatures at levels T and LT, whether the TSA certificate is asked for,
// the digest algorithm of the imprint and the policy asked for ("" = the TSA's own).
package it.actalis.ellips.capi.signature;

public class TimeStampOptions {

	boolean certReq = true;
	TSAClient client;
	DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
	String policy = "";

	public TimeStampOptions() {
	}

	public void setTSACertReq(boolean certReq) {
		this.certReq = certReq;
	}

	public void setTSAClient(TSAClient client) {
		this.client = client;
	}

	public void setTSADigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public void setTSAPolicy(String policy) {
		this.policy = policy;
	}
}
