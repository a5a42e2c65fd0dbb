// Stand-in for the SecureBlackbox TSBPAdESSignatureType: PAdES signature type (only the constants the project uses).
package secureblackbox.PKIPDF;

public enum TSBPAdESSignatureType {
	pastEnhanced,
	pastDocumentTimestamp
}
