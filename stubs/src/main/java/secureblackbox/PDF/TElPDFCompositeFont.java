// Stand-in for the SecureBlackbox TElPDFCompositeFont: a Type0 font.
package secureblackbox.PDF;

public class TElPDFCompositeFont {

	String baseFont;
	TElPDFCIDFont descendantFonts;
	String encoding;
	String resourceName;

	public TElPDFCompositeFont() {
	}

	public void setBaseFont(String baseFont) {
		this.baseFont = baseFont;
	}

	public void setDescendantFonts(TElPDFCIDFont descendantFonts) {
		this.descendantFonts = descendantFonts;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** Name of the font in the appearance resources. */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
