/*
 * Callback contract returning a boolean verdict for an ElDCServerCertificateValidateEvent.
 */
package com.ellazo.eds.dc.events;

public interface ElDCServerCertificateValidateListener {
	public boolean isValidCertificate(ElDCServerCertificateValidateEvent event);
}
