// Stand-in for the SecureBlackbox glyph width list of a CID font (TElPDFCIDFont.getW()).
package secureblackbox.PDF;

import java.util.LinkedHashMap;
import java.util.Map;

public class TElPDFCIDFontWidths {

	final Map<Integer, Integer> widths = new LinkedHashMap<>();

	/** Sets the width of one CID. */
	public void add(int cid, int width) {
		widths.put(cid, width);
	}
}
