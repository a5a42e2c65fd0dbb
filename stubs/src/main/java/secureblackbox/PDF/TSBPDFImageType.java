// Stand-in for the SecureBlackbox TSBPDFImageType: encoding of a widget image (only the constant the project uses).
package secureblackbox.PDF;

public enum TSBPDFImageType {
	pitJPEG
}
