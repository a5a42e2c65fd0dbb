// Stand-in for the SecureBlackbox TElDCAsyncState: the state of an asynchronous (distributed) signing operation.
package secureblackbox.Base;

public class TElDCAsyncState {

	public TElDCAsyncState() {
	}

	public void saveToStream(TElMemoryStream stream, Object encoding) {
		throw new UnsupportedOperationException("stand-in: filled by the PDF engine issue");
	}

	public void loadFromStream(TElMemoryStream stream, Object encoding) {
		throw new UnsupportedOperationException("stand-in: filled by the PDF engine issue");
	}
}
