// Stand-in for the SecureBlackbox certificate list of a document security store (DSS).
package secureblackbox.PKIPDF;

import java.util.ArrayList;
import java.util.List;

import secureblackbox.Base.TElX509Certificate;

public class TElDSSCertificates {

	final List<TElX509Certificate> certificates = new ArrayList<>();

	public int getCount() {
		return certificates.size();
	}
}
