// Stand-in for the SecureBlackbox TElCustomCertStorage: a list of certificates.
package secureblackbox.Base;

import java.util.ArrayList;
import java.util.List;

public class TElCustomCertStorage {

	private final List<TElX509Certificate> certificates = new ArrayList<>();

	public void clear() {
		certificates.clear();
	}

	public int getCount() {
		return certificates.size();
	}

	/** The certificate is stored as is; the flag (copy the private key) has no effect here. */
	public void add(TElX509Certificate certificate, boolean copyPrivateKey) {
		certificates.add(certificate);
	}

	/** The stored certificates (the live list). */
	public List<TElX509Certificate> getCertificates() {
		return certificates;
	}
}
