// Stand-in for the SecureBlackbox TElPDFCIDFont: the CIDFontType2 descendant of a composite font.
package secureblackbox.PDF;

/**
 * The values set here are only stored; the stub's appearance code in TElPDFDocument embeds just
 * the descriptor's font program through PDFBox.
 */
public class TElPDFCIDFont {

	private final TElPDFCIDFontWidths w = new TElPDFCIDFontWidths();
	String subtype;
	String baseFont;
	TElPDFCIDSystemInfo cidSystemInfo;
	TElPDFCIDFontDescriptor fontDescriptor;
	byte[] cidToGIDMapData;

	public TElPDFCIDFont() {
	}

	/** The glyph widths (W array). */
	public TElPDFCIDFontWidths getW() {
		return w;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public void setBaseFont(String baseFont) {
		this.baseFont = baseFont;
	}

	public void setCIDSystemInfo(TElPDFCIDSystemInfo cidSystemInfo) {
		this.cidSystemInfo = cidSystemInfo;
	}

	public void setFontDescriptor(TElPDFCIDFontDescriptor fontDescriptor) {
		this.fontDescriptor = fontDescriptor;
	}

	public void setCIDToGIDMapData(byte[] cidToGIDMapData) {
		this.cidToGIDMapData = cidToGIDMapData;
	}
}
