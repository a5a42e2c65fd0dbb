// Stand-in for the SecureBlackbox TElPDFCIDSystemInfo: the CIDSystemInfo dictionary of a CID font.
package secureblackbox.PDF;

public class TElPDFCIDSystemInfo {

	String registry;
	String ordering;

	public TElPDFCIDSystemInfo() {
	}

	public void setRegistry(String registry) {
		this.registry = registry;
	}

	public void setOrdering(String ordering) {
		this.ordering = ordering;
	}
}
