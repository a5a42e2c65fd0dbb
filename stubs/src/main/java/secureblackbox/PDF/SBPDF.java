// Stand-in for the SecureBlackbox SBPDF unit: only the member that the project calls.
package secureblackbox.PDF;

public class SBPDF {

	/** No-op: the stand-in needs no registration. */
	public static void initialize() {
	}
}
