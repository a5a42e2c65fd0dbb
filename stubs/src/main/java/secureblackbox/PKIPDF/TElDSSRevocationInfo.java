// Stand-in for the SecureBlackbox revocation information of a document security store (DSS).
package secureblackbox.PKIPDF;

public class TElDSSRevocationInfo {

	private final TElDSSCertificates certificates = new TElDSSCertificates();

	public TElDSSCertificates getCertificates() {
		return certificates;
	}
}
