// Stand-in for the SecureBlackbox TElPDFSignatureWidgetProps: the appearance settings of a signature widget.
package secureblackbox.PDF;

import java.util.ArrayList;
import java.util.List;

public class TElPDFSignatureWidgetProps {

	/** An image placed at (x, y) with width and height scale factors. */
	static class PlacedImage {
		final TElPDFImage image;
		final float x;
		final float y;
		final float scaleX;
		final float scaleY;

		PlacedImage(TElPDFImage image, float x, float y, float scaleX, float scaleY) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
	}

	private final TElPDFSignatureWidgetTextList customText = new TElPDFSignatureWidgetTextList();
	final List<Object> fonts = new ArrayList<>();
	final List<Object> fontObjects = new ArrayList<>();
	final List<PlacedImage> images = new ArrayList<>();
	int offsetX;
	int offsetY;
	int width;
	int height;
	boolean autoPos;
	boolean autoSize;
	boolean autoText;
	boolean hideDefaultText;
	boolean ignoreExistingAppearance;
	boolean showOnAllPages;
	TSBPDFWidgetBackgroundStyle backgroundStyle;

	public TElPDFSignatureWidgetTextList getCustomText() {
		return customText;
	}

	public void addFont(TElPDFCompositeFont font) {
		fonts.add(font);
	}

	public void addFont(TElPDFCIDFont font) {
		fonts.add(font);
	}

	public void addFontObject(TElPDFCIDSystemInfo object) {
		fontObjects.add(object);
	}

	public void addFontObject(TElPDFCIDFontDescriptor object) {
		fontObjects.add(object);
	}

	public void addImage(TElPDFImage image, float x, float y, float scaleX, float scaleY) {
		images.add(new PlacedImage(image, x, y, scaleX, scaleY));
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setAutoPos(boolean autoPos) {
		this.autoPos = autoPos;
	}

	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}

	public void setAutoText(boolean autoText) {
		this.autoText = autoText;
	}

	public void setHideDefaultText(boolean hideDefaultText) {
		this.hideDefaultText = hideDefaultText;
	}

	public void setIgnoreExistingAppearance(boolean ignoreExistingAppearance) {
		this.ignoreExistingAppearance = ignoreExistingAppearance;
	}

	public void setShowOnAllPages(boolean showOnAllPages) {
		this.showOnAllPages = showOnAllPages;
	}

	public void setBackgroundStyle(TSBPDFWidgetBackgroundStyle backgroundStyle) {
		this.backgroundStyle = backgroundStyle;
	}
}
