// Stand-in for the SecureBlackbox SBPDFSecurity unit: only the member that the project calls.
package secureblackbox.PDF;

public class SBPDFSecurity {

	/** No-op: the stand-in needs no registration. */
	public static void initialize() {
	}
}
