// Stand-in for the SecureBlackbox TElClientTSPInfo: the facts of one timestamp token.
package secureblackbox.Base;

import java.util.Date;

public class TElClientTSPInfo {

	int hashAlgorithm;
	TElX509Certificate signerCertificate;
	Date time;

	/** Stand-in plumbing: the PAdES handler stand-in fills the facts of a token it read (time: the instant of genTime). */
	public TElClientTSPInfo(Date time, int hashAlgorithm, TElX509Certificate signerCertificate) {
		this.time = SBUtils.toUtcClock(time);
		this.hashAlgorithm = hashAlgorithm;
		this.signerCertificate = signerCertificate;
	}

	/** Digest algorithm code of the token (see SBConstants). */
	public int getHashAlgorithm() {
		return hashAlgorithm;
	}

	public TElX509Certificate getSignerCertificate() {
		return signerCertificate;
	}

	public Date getTime() {
		return time;
	}
}
