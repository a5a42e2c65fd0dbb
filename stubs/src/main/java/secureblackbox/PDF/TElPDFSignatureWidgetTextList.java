// Stand-in for the SecureBlackbox TElPDFSignatureWidgetTextList: custom text lines of a signature widget.
package secureblackbox.PDF;

import java.util.ArrayList;
import java.util.List;

public class TElPDFSignatureWidgetTextList {

	/** One text line at (x, y) with its font size. */
	static class Entry {
		final String text;
		final int x;
		final int y;
		final int fontSize;

		Entry(String text, int x, int y, int fontSize) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.fontSize = fontSize;
		}
	}

	final List<Entry> entries = new ArrayList<>();

	/** Adds a line; returns its index. */
	public int add(String text, int x, int y, int fontSize) {
		entries.add(new Entry(text, x, y, fontSize));
		return entries.size() - 1;
	}
}
