// Stand-in for the SecureBlackbox TElPDFImage: an image for a signature widget.
package secureblackbox.PDF;

import java.util.ArrayList;
import java.util.List;

public class TElPDFImage {

	byte[] data;
	int width;
	int height;
	TSBPDFImageType imageType;
	TSBPDFColorSpaceType colorSpaceType;
	/** Mask colour ranges as {min, max} pairs, one per colour component. */
	final List<int[]> maskColorComponents = new ArrayList<>();

	public TElPDFImage() {
	}

	public void setData(byte[] data) {
		this.data = data;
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

	public void setImageType(TSBPDFImageType imageType) {
		this.imageType = imageType;
	}

	public void setColorSpaceType(TSBPDFColorSpaceType colorSpaceType) {
		this.colorSpaceType = colorSpaceType;
	}

	public void addMaskColorComponent(int min, int max) {
		maskColorComponents.add(new int[] { min, max });
	}
}
