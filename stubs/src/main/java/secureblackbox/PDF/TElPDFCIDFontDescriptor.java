// Stand-in for the SecureBlackbox TElPDFCIDFontDescriptor: the FontDescriptor dictionary of a CID font.
package secureblackbox.PDF;

/**
 * Metrics and bounding box are only stored here; the stub's TElPDFDocument uses just fontFile2 and
 * lets PDFBox derive the font descriptor from the font program, instead of writing these values
 * into the PDF.
 */
public class TElPDFCIDFontDescriptor {

	String fontName;
	int flags;
	int italicAngle;
	int missingWidth;
	int stemV;
	int ascent;
	int descent;
	int capHeight;
	int xHeight;
	int fontBBoxX1;
	int fontBBoxY1;
	int fontBBoxX2;
	int fontBBoxY2;
	byte[] fontFile2;

	public TElPDFCIDFontDescriptor() {
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getItalicAngle() {
		return italicAngle;
	}

	public void setItalicAngle(int italicAngle) {
		this.italicAngle = italicAngle;
	}

	public int getMissingWidth() {
		return missingWidth;
	}

	public void setMissingWidth(int missingWidth) {
		this.missingWidth = missingWidth;
	}

	public int getStemV() {
		return stemV;
	}

	public void setStemV(int stemV) {
		this.stemV = stemV;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public void setCapHeight(int capHeight) {
		this.capHeight = capHeight;
	}

	public void setXHeight(int xHeight) {
		this.xHeight = xHeight;
	}

	public void setFontBBoxX1(int fontBBoxX1) {
		this.fontBBoxX1 = fontBBoxX1;
	}

	public void setFontBBoxY1(int fontBBoxY1) {
		this.fontBBoxY1 = fontBBoxY1;
	}

	public void setFontBBoxX2(int fontBBoxX2) {
		this.fontBBoxX2 = fontBBoxX2;
	}

	public void setFontBBoxY2(int fontBBoxY2) {
		this.fontBBoxY2 = fontBBoxY2;
	}

	/** The TrueType font program. */
	public void setFontFile2(byte[] fontFile2) {
		this.fontFile2 = fontFile2;
	}
}
