// Stand-in for the SecureBlackbox SBPAdES unit: only the member that the project calls.
package secureblackbox.PKIPDF;

public class SBPAdES {

	/** No-op: the stand-in needs no registration. */
	public static void initialize() {
	}
}
