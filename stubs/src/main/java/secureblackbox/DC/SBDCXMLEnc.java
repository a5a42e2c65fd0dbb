// Stand-in for the SecureBlackbox SBDCXMLEnc unit: only the member that the project calls.
package secureblackbox.DC;

public class SBDCXMLEnc {

	private static final Object XML_ENCODING = new Object() {
		@Override
		public String toString() {
			return "DC XML encoding";
		}
	};

	/** The XML encoding for TElDCAsyncState.saveToStream/loadFromStream. */
	public static Object dcxmlEncoding() {
		return XML_ENCODING;
	}
}
