// Stand-in for the SecureBlackbox page information returned by TElPDFDocument.getPageInfo(int).
package secureblackbox.PDF;

public class TElPDFPageInfo {

	int height;

	/** Page height in points. */
	public int getHeight() {
		return height;
	}
}
