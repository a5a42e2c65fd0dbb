// Stand-in for the SecureBlackbox TElPDFSignatureInfo: an empty signature field of a document.
package secureblackbox.PDF;

public class TElPDFSignatureInfo {

	String fieldName;
	int page;
	int offsetX;
	int offsetY;
	int width;
	int height;

	public String getFieldName() {
		return fieldName;
	}

	/** Zero-based page index. */
	public int getPage() {
		return page;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
