// Stand-in for the SecureBlackbox TSBPDFCertValidatorFinishedEvent: wraps the callback run after a certificate validation.
package secureblackbox.PKIPDF;

import org.freepascal.rtl.TObject;

import secureblackbox.Base.TElX509Certificate;
import secureblackbox.Base.TElX509CertificateValidator;
import secureblackbox.Base.TSBCertificateValidity;

public class TSBPDFCertValidatorFinishedEvent {

	public interface Callback {
		/** Called when a certificate validation finished; reason holds bit flags. */
		void tsbpdfCertValidatorFinishedEventCallback(TObject sender, TElX509CertificateValidator validator,
				TElX509Certificate certificate, TSBCertificateValidity validity, int reason);
	}

	final Callback callback;

	public TSBPDFCertValidatorFinishedEvent(Callback callback) {
		this.callback = callback;
	}
}
