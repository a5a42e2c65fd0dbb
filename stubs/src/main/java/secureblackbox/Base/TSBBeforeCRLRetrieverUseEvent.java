// Stand-in for the SecureBlackbox TSBBeforeCRLRetrieverUseEvent: only its Callback type is used.
package secureblackbox.Base;

import org.freepascal.rtl.TObject;

public class TSBBeforeCRLRetrieverUseEvent {

	public interface Callback {
		/** Called before a CRL retriever is used; returns the retriever to use. */
		TElCustomCRLRetriever tsbBeforeCRLRetrieverUseEventCallback(TObject sender, TElX509Certificate certificate,
				TElX509Certificate caCertificate, TSBGeneralName nameType, String location, TElCustomCRLRetriever retriever);
	}
}
