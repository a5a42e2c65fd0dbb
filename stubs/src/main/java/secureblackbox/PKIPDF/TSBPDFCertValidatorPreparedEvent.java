// Stand-in for the SecureBlackbox TSBPDFCertValidatorPreparedEvent: wraps the callback run before a certificate validation.
package secureblackbox.PKIPDF;

import org.freepascal.rtl.TObject;

import secureblackbox.Base.TElX509Certificate;
import secureblackbox.Base.TElX509CertificateValidator;

public class TSBPDFCertValidatorPreparedEvent {

	public interface Callback {
		/** Called when a validator was prepared for a certificate; returns the validator to use. */
		TElX509CertificateValidator tsbpdfCertValidatorPreparedEventCallback(TObject sender,
				TElX509CertificateValidator validator, TElX509Certificate certificate);
	}

	final Callback callback;

	public TSBPDFCertValidatorPreparedEvent(Callback callback) {
		this.callback = callback;
	}
}
