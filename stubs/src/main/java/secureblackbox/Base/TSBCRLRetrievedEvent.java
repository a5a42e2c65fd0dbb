// Stand-in for the SecureBlackbox TSBCRLRetrievedEvent: only its Callback type is used.
package secureblackbox.Base;

import org.freepascal.rtl.TObject;

public class TSBCRLRetrievedEvent {

	public interface Callback {
		/** Called after a CRL was retrieved. */
		void tsbcrlRetrievedEventCallback(TObject sender, TElX509Certificate certificate,
				TElX509Certificate caCertificate, TSBGeneralName nameType, String location, TElAbstractCRL crl);
	}
}
