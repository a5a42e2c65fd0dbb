// Stand-in for the SecureBlackbox TElAbstractCRL: a retrieved CRL as handed to TSBCRLRetrievedEvent.Callback.
package secureblackbox.Base;

import java.util.Date;

public class TElAbstractCRL {

	byte[] crlBinary;
	Date nextUpdate;

	/** DER encoding of the CRL. */
	public byte[] getCRLBinary() {
		return crlBinary;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}
}
