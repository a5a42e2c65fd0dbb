// Stand-in for the SecureBlackbox TSBPDFColorSpaceType: colour space of a widget image (only the constant the project uses).
package secureblackbox.PDF;

public enum TSBPDFColorSpaceType {
	pcstRGB
}
